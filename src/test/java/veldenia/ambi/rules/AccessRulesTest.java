/*
 * Checks the app's access rules on a network and the deep links that open scenes. Roles are worked
 * out from a user's JSON account, its sites, a network's own role and whether the network is
 * loaded. The key store keeps default keys, gives out ids and turns its keys into bytes and JSON.
 * Scene links are sent to the running activity as view intents and leave scene tasks pending on
 * the network they name.
 */
package veldenia.ambi.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import app.core.main.OpenSceneListener;
import app.core.model.Unit;
import app.model.KeyStore;
import app.model.KeyStore.KeyEntry;
import app.model.KeyStore.KeyType;
import app.model.NetworkStatus;
import app.model.NetworkType;
import app.model.Role;
import app.model.User;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.model.Domain;

/** Who may do what on a network: roles from the account, its sites and the network's keys; scene links. */
@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {

    @Test
    public void networkRolesComeFromTheSessionTheAccountAndTheSite() throws Exception {
        try (AppDriver d = AppDriver.start()) {
            Domain domain = d.casa.domain;
            User user = new User(domain);
            // The account lists one network directly with role 1 and a site with role 2 holding a
            // second network; setting the user makes both networks findable by id.
            user.readFromJson(new JSONObject("{\"email\":\"ann@example.com\",\"session\":\"s\","
                    + "\"networks\":[{\"id\":\"n1\",\"name\":\"Home\",\"type\":1,\"role\":1}],"
                    + "\"sites\":[{\"id\":\"s1\",\"name\":\"Office\",\"role\":2,\"networks\":[{\"id\":\"n2\",\"name\":\"Floor\",\"type\":1}]}]}"));
            domain.setUser(user);
            Unit home = domain.findNetwork("n1");
            Unit floor = domain.findNetwork("n2");

            // Nothing is granted before the network is loaded.
            assertFalse(home.hasRole(Role.RoleUser));
            home.status = NetworkStatus.NetworkStatusLoaded;
            floor.status = NetworkStatus.NetworkStatusLoaded;
            // The account's entry gives user rights; the site's manager role covers its networks.
            assertTrue(home.hasRole(Role.RoleUser));
            assertFalse(home.isManager());
            // The site's stored role 2 reads as the manager role, and the network under that site
            // takes it on.
            assertSame(Role.RoleManager, floor.site.getRole());
            assertTrue(floor.isManager());
            assertFalse(floor.isAdmin());
            // A network session's own role counts too (a password login as administrator).
            home.role = Role.RoleAdmin;
            assertTrue(home.isAdmin());
            // Signed out, only the network's own role is left.
            domain.setUser(null);
            assertFalse(floor.hasRole(Role.RoleUser));
            assertTrue(home.isAdmin());
            // The demo network is always open; unknown stored roles read as denied.
            assertTrue(domain.buildDemoNetwork().isAdmin());
            assertSame(Role.RoleDenied, Role.fromOrdinal(7));
            assertFalse(Role.RoleManager.includes(Role.RoleAdmin));
        }
    }

    @Test
    public void keyStoreKeepsOneAdminKeyAndSendsIdsRolesAndKeys() throws Exception {
        try (AppDriver d = AppDriver.start()) {
            Unit network = d.casa.domain.createNetwork();
            KeyStore keys = new KeyStore(network);
            // An open network's defaults give both an open user key and a network admin key.
            keys.ensureDefaultKeys(NetworkType.NetworkTypeOpen);
            KeyEntry open = keys.findKey(KeyType.KeyTypeOpen, Role.RoleUser);
            KeyEntry admin = keys.findKey(KeyType.KeyTypeNetwork, Role.RoleAdmin);
            assertNotNull(open);
            assertEquals(16, admin.key.length);
            // Only open networks keep the open key; the admin key is made once.
            keys.ensureDefaultKeys(NetworkType.NetworkTypeProtected);
            assertNull(keys.findKey(KeyType.KeyTypeOpen, Role.RoleUser));
            assertSame(admin, keys.findKey(KeyType.KeyTypeNetwork, Role.RoleAdmin));
            byte[] managerKey = new byte[16];
            managerKey[0] = (byte) 0xe5;
            keys.setKey(managerKey, "m-pass", Role.RoleManager, "Manager", null);
            KeyEntry manager = keys.findKey(KeyType.KeyTypeNetwork, Role.RoleManager);
            // The manager key gets id 3; the open and admin keys were given ids first.
            assertEquals(3, manager.id);

            // Sent to the devices: a count, then per key its id, role and the raw key.
            byte[] bytes = keys.toBytes();
            // The count byte plus 18 bytes for each of the two keys (id, role, 16 key bytes) gives
            // 37; the admin key fills indexes 1 to 18 and the manager key starts at 19.
            assertEquals(1 + 2 * 18, bytes.length);
            assertEquals(2, bytes[0]);
            assertEquals(admin.id, bytes[1]);
            assertEquals(Role.RoleAdmin.ordinal(), bytes[2]);
            assertEquals(manager.id, bytes[19]);
            assertEquals(Role.RoleManager.ordinal(), bytes[20]);
            // Index 21 is the first byte of the manager's raw key, the 0xe5 set above.
            assertEquals((byte) 0xe5, bytes[21]);

            // Saved and loaded: same ids, roles, keys and passwords.
            KeyStore loaded = new KeyStore(network);
            // The JSON is written out as a string and parsed again, so the round trip goes through
            // text as a stored copy would.
            loaded.loadFromJson(new JSONObject(keys.toJson().toString()));
            assertArrayEquals(bytes, loaded.toBytes());
            assertEquals("m-pass", loaded.findKeyById(3).password);
            // Ids run 1 to 255 and wrap to the lowest free one.
            loaded.nextKeyId = 255;
            // With the counter at 255, 255 is given out; the next id wraps to 1, free since the
            // open key was dropped, and after that 2 and 3 are held, so 4 comes next.
            assertEquals(255, loaded.allocateId());
            assertEquals(1, loaded.allocateId());
            assertEquals(4, loaded.allocateId());
        }
    }

    @Test
    public void sceneLinksNameANetworkAndAScene() {
        try (AppDriver d = AppDriver.startAccepted()) {
            Domain domain = d.casa.domain;
            // The test starts with no networks, so a link naming network 0 has nothing to open.
            assertEquals(0, domain.getNetworks().size());
            // Network 0 is the first existing network; with none, the link does nothing.
            open(d, "lightapp://scene/0/2");
            // Links of another host, another path or another length are ignored.
            open(d, "lightapp://photo/abc/1");
            open(d, "http://example.com/scene/abc/1");
            open(d, "lightapp://scene/abc");
            open(d, "lightapp://scene/abc/1/2");
            assertEquals(0, domain.getNetworks().size());

            // The web form and the app form name the same network; it is made once, by its uuid.
            open(d, "http://lightapp.example/scene/abc/5/");
            // Finds the network the web link created under its uuid.
            Unit network = domain.findOrCreateNetwork("abc", false);
            assertNotNull(network);
            open(d, "LIGHTAPP://scene/abc/6");
            // Network 0 now means the existing network, so scene 7 is queued there too and no
            // second network is made.
            open(d, "lightapp://scene/0/7");
            assertEquals(1, domain.getNetworks().size());
            // Scenes 5, 6 and 7 are queued in the order the links arrived, whether the link came
            // in web form, upper-case scheme or as network 0.
            assertEquals("[5, 6, 7]", sceneIds(network.pendingTasks).toString());
        }
    }

    static void open(AppDriver d, String link) {
        // Delivers the link as a view intent to the running activity, then lets the main looper
        // run so the app handles it before the next step.
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        d.idle();
    }

    /**
     * Keeps only the OpenSceneListener entries of the task list and collects their scene ids in
     * order, so other pending tasks do not affect the check.
     */
    static List<Integer> sceneIds(List<?> tasks) {
        List<Integer> ids = new java.util.ArrayList<>();
        for (Object task : tasks) {
            if (task instanceof OpenSceneListener) {
                ids.add(((OpenSceneListener) task).sceneId);
            }
        }
        return ids;
    }
}
