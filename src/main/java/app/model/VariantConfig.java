/*
 * Reads per-variant display settings from a Typesafe Config tree. Every key under "variant.base"
 * must name a Variant, matched ignoring case, and its object supplies the six VariantSettings
 * values stored in the variants map. defaultVariant holds fixed built-in settings kept outside
 * that map.
 */
package app.model;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;

import java.util.HashMap;
import java.util.Map;

public class VariantConfig
{
    public static class VariantSettings
    {
        /**
         * The only mutable setting; the others are final.
         */
        public boolean visible;
        public final String displayName;
        public final boolean allowThemes;
        public final boolean allowAutoThemes;
        public final boolean helpLink;
        public final boolean welcome;

        public VariantSettings(Config config)
        {
            // Config's getters throw when a key is missing or has the wrong type, so each variant
            // object must define all six.
            visible = config.getBoolean("visible");
            displayName = config.getString("displayName");
            allowThemes = config.getBoolean("allowThemes");
            allowAutoThemes = config.getBoolean("allowAutoThemes");
            helpLink = config.getBoolean("helpLink");
            welcome = config.getBoolean("welcome");
        }

        public VariantSettings(boolean visible, String name, boolean allowThemes, boolean allowAutoThemes, boolean helpLink, boolean welcome)
        {
            this.visible = visible;
            this.displayName = name;
            this.allowThemes = allowThemes;
            this.allowAutoThemes = allowAutoThemes;
            this.helpLink = helpLink;
            this.welcome = welcome;
        }
    }

    public static class VariantEntry
    {
        public final Variant key;
        public final VariantSettings settings;

        public VariantEntry(Variant key, VariantSettings settings)
        {
            this.key = key;
            this.settings = settings;
        }

        /**
         * True when key is one of the given variants, compared by identity; no arguments give
         * false.
         */
        public boolean isVariant(Variant... variants)
        {
            for (Variant variant : variants)
            {
                if (variant == key)
                {
                    return true;
                }
            }
            return false;
        }
    }

    public enum Variant
    {
        Veldenia(0),
        Nimbus(1),
        Gewiss(2),
        Elt(3),
        Regent(4),
        Occhio(5),
        Sattler(6),
        Reggiani(7),
        Viapaq(8),
        Maintronic(9),
        BagElectronics(10),
        Efore(11),
        Hafele(12),
        Lightnet(13),
        Easilite(14),
        FormaLighting(15),
        ESSystem(16),
        Osram(17),
        Scemtec(18),
        ERCO(19),
        Tridonic(20),
        RZB(21),
        Ligman(22),
        Zumtobel(23),
        LEDsGo(24),
        Artled(25),
        Ansell(26),
        RIDI(27),
        Sylvania(28),
        SylvaniaDark(29),
        PRACHT(30),
        SkyLux(31),
        OktaLite(32),
        Flos(33),
        Siteco(34),
        Duravit(35),
        Centrsvet(36),
        Schreder(37),
        DesignOffices(38);

        /**
         * Stored explicitly, so reordering the constants leaves each code unchanged; as declared,
         * the codes run 0 to 38 in order.
         */
        public final int code;

        Variant(int code)
        {
            this.code = code;
        }
    }

    public static Variant parseVariant(String name)
    {
        for (Variant variant: Variant.values())
        {
            // A null name matches nothing and ends in the exception.
            if (variant.name().equalsIgnoreCase(name))
            {
                return variant;
            }
        }
        // An unknown key throws here, which aborts the VariantConfig constructor.
        throw new IllegalArgumentException("No variant key with key " + name + " found");
    }

    public final VariantSettings defaultVariant = new VariantSettings(true, "Lumenco", true, true, false, true);
    public final Map<Variant, VariantSettings> variants = new HashMap<>();

    public VariantConfig(Config rootConfig)
    {
        // getObject throws when "variant.base" is absent.
        ConfigObject variantsConfig = rootConfig.getObject("variant.base");
        for (String key : variantsConfig.keySet())
        {
            Variant variant = parseVariant(key);
            // Two keys that differ only in case map to the same Variant, and the later one in
            // iteration order replaces the earlier.
            variants.put(variant, new VariantSettings(variantsConfig.toConfig().getConfig(key)));
        }
    }
}
