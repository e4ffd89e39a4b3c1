/*
 * Keeps one websocket client to a cloud bridge and shares it among many Wire objects, routing each
 * incoming JSON message to the Wire whose id matches its "wire" field. On lifecycle start it
 * resolves the endpoint URI and schedules a PingTask every 4000 ms. On stop it tears everything
 * down, but only when the domain has no active networks. connect() creates the client under the
 * CloudStream monitor and posts the actual connect to Unit.handler; for wss it first installs a
 * socket from TlsSocketFactory, limited to TLSv1.2/1.3. m_client is guarded by that monitor and is
 * cleared by disconnect() and by the socket callbacks, so the next connect() builds a fresh
 * client.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.Domain;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.core.gateway.cloud.PingTask;
import app.core.gateway.cloud.SocketCloser;
import app.core.gateway.cloud.Telegram;
import app.core.gateway.cloud.Wire;
import app.core.gateway.cloud.WireCallback;
import app.core.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import org.json.JSONObject;

@SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions", "HardCodedStringLiteral"})
public class CloudStream implements LifecycleObserver {

  public final Domain domain;
  // When non-null, resolveUri uses this URI as-is instead of deriving one from the cloud
  // connector.
  public final URI url;

  public long startTime;

  public Timer timer;
  public TimerTask pingTask;

  // Endpoint given to each new CloudSocket; it stays at its previous value if building the URI
  // fails.
  public URI m_uri;
  // Guarded by the CloudStream monitor; null means no client exists, and connect() will create
  // one.
  public WebSocketClient m_client;
  // Pre-incremented in openWire, so wire ids start at 1 and a message without a "wire" field (read
  // as 0) matches no wire.
  public int wireCounter;
  public int m_attempts;
  // Copy-on-write so the socket thread can iterate while openWire adds or onStop clears.
  public final List<Wire> wires = new CopyOnWriteArrayList<>();

  public class CloudSocket extends WebSocketClient {
    public CloudSocket(URI uri) {
      super(uri);
    }

    @Override
    public void onMessage(String s) {
      Log2.info(this + " onMessage string " + s);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
      boolean rc;
      Telegram dt = new Telegram();

      // Copies exactly the remaining bytes, which also consumes the buffer.
      byte[] b = new byte[bytes.remaining()];
      bytes.get(b);

      try {
        String sa = new String(b, StandardCharsets.UTF_8);
        dt.json = new JSONObject(sa);
        rc = true;
      }
      catch (Exception e) {
        // A message that is not valid UTF-8 JSON is logged and dropped.
        Log2.error(dt + " importFromJSON: " + e, e);
        rc = false;
      }

      if (rc) {
        Wire wire = null;

        int wid = dt.json.optInt("wire", 0);
        for (Wire wire_ : wires) {
          if (wire_ != null && wire_.id == wid) {
            wire = wire_;
            break;
          }
        }

        // A message for an unknown or removed wire id is silently ignored.
        if (wire != null) {
          wire.receive(dt);
        }
      }
    }

    /**
     * Opens every wire with the session id. Without a session the client is detached and
     * closed, so the next connect() builds a new one.
     */
    @Override
    public void onOpen(ServerHandshake serverHandshake) {
      Log2.info(this + " onOpen " + wires.size());

      if (UiUtils.hasText(domain.token)) {
        for (Wire wire_ : wires) {
          if (wire_ != null) {
            wire_.open(domain.token);
          }
        }
      }
      else {
        // Locks the outer instance because m_client is guarded by the CloudStream monitor, not the
        // socket's.
        synchronized (CloudStream.this) {
          m_client = null;
        }
        // The close is posted to the handler instead of being done inside the callback.
        Unit.handler.post(new SocketCloser(this));
      }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
      Log2.info(this + " onClose code=" + code + " reason=" + reason + " wasClean=" + remote);
      // Clearing the field does not reconnect; it only lets a later connect() create a new client.
      synchronized (CloudStream.this) {
        m_client = null;
      }
    }

    @Override
    public void onError(Exception ex) {
      Log2.error(this + " onError " + ex, ex);
      synchronized (CloudStream.this) {
        m_client = null;
      }
    }
  }

  public final void resolveUri() {
    if (url != null) {
      m_uri = url;
    }
    else {
      String baseUrl = domain.cloudConnector.getServerUrl();
      if (baseUrl.startsWith("http")) {
        int index = 4;
        baseUrl = "ws" + baseUrl.substring(index);
      }

      try {
        int type = domain.cloudConnector.serverIndex;

        if (type < 2) {
          String r = baseUrl.substring(0, baseUrl.indexOf("://") + 3) + "bridge" + (type == 0 ? "." : "-") + baseUrl.substring(baseUrl.indexOf("://") + 3);
          m_uri = new URI(r);
        }
        else {
          m_uri = new URI(baseUrl + "/bridge/");
        }

        Log2.info(this + " m_uri=" + m_uri);
      }
      catch (URISyntaxException e) {
        Log2.error(this + " creating uri:" + e, e);
      }
    }
  }

  // Synchronized so the field read agrees with what connect/disconnect set under the same monitor.
  public final synchronized boolean isConnected() {
    WebSocketClient tmp = m_client;
    return null != tmp && tmp.isOpen();
  }

  public final void disconnect() {
    WebSocketClient tmp = null;
    // Only one caller can take the client; it is closed through Unit.handler after the
    // monitor is released.
    synchronized (this) {
      if (m_client != null) {
        tmp = m_client;
        m_client = null;
      }
    }
    if (tmp != null) {
      Unit.handler.post(new SocketCloser(tmp));
    }

  }

  // Does nothing when a client already exists; otherwise it resets m_attempts and claims m_client
  // before connecting off this thread.
  public final void connect() {
    WebSocketClient clientSocket = null;
    synchronized (this) {
      if (m_client == null) {
        m_attempts = 0;
        clientSocket = new CloudSocket(m_uri);
        m_client = clientSocket;
      }
    }

    if (null != clientSocket) {
      final WebSocketClient client = clientSocket;
      Unit.handler.post(new Runnable() {
        @Override
        public void run() {
          if (m_uri.getScheme().startsWith("wss")) {
            String url = m_uri.toString();
            // derive the https test URL from the websocket URI: /bridge/ becomes /api/
            String testUrl = "https" + url.substring(3);
            testUrl = testUrl.replace("/bridge/", "/api/");
            if (testUrl.isEmpty() || testUrl.charAt(testUrl.length() - 1) != '/') {
              testUrl += "/ping";
            }
            else {
              testUrl += "version/android";
            }

            Log2.info(this + " testUrl=" + testUrl);
            try {
              URL obj = new URL(testUrl);
              // getResponseCode below performs the HTTPS request; any failure is only logged, and
              // client.connect still runs with the library's own socket.
              HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
              if (null != con) {
                SSLSocketFactory delegate = con.getSSLSocketFactory();
                SSLSocketFactory factory = new TlsSocketFactory(delegate);
                Socket s = factory.createSocket();

                // The custom socket must be set before client.connect for it to be used.
                client.setSocket(s);
                Log2.info("set my socket " + con.getResponseCode() + " mes=" + con.getResponseMessage());
              }
            }
            catch (Exception e) {
              Log2.error("sslContext " + e, e);
            }
          }


          // Runs for ws and wss alike, after the optional socket setup.
          client.connect();
        }
      });

    }

  }

  // Registers the wire first so a later onOpen also opens it; if already connected with a token it
  // is opened at once, and connect() is a no-op while a client exists.
  public Wire openWire(Unit network, WireCallback callback) {
    Wire wire = new Wire(this, network, callback);
    wire.id = ++wireCounter;
    wires.add(wire);
    Log2.info(this + " openWire " + wire);

    if (isConnected() && UiUtils.hasText(domain.token)) {
      wire.open(domain.token);
    }

    connect();
    return wire;
  }

  // A telegram sent while not connected is dropped without notice; send errors are only logged.
  public void sendTelegram(Telegram telegram) {
    Log2.info("sendTelegram: " + telegram);
    byte[] b = telegram.json.toString().getBytes(StandardCharsets.UTF_8);
    if (b != null && isConnected()) {

      try {
        m_client.send(b);
      }
      catch (Exception e) {
        Log2.error("sendTelegram failed " + e, e);
      }
    }
  }

  // Wraps a delegate factory so that every socket it creates passes through configureTls.
  public static class TlsSocketFactory extends SSLSocketFactory {

    public final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
      this.delegate = delegate;
    }

    /**
     * If the platform supports neither TLSv1.2 nor TLSv1.3, the socket keeps the delegate's
     * default protocols.
     */
    public static SSLSocket configureTls(SSLSocket s) {
      // enable TLSv1.2 and TLSv1.3 where the platform supports them
      List<String> enabledProtocols = new ArrayList<>();
      for (String supported : s.getSupportedProtocols()) {
        if ("TLSv1.2".equals(supported) || "TLSv1.3".equals(supported)) {
          enabledProtocols.add(supported);
        }
      }
      if (!enabledProtocols.isEmpty()) {
        s.setEnabledProtocols(enabledProtocols.toArray(new String[0]));
      }

      String[] protocols = s.getEnabledProtocols();
      for (String protocol : protocols) {
        Log2.info("enabled " + protocol);
      }
      return s;
    }

    @Override
    public String[] getDefaultCipherSuites() {
      return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
      return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
      SSLSocket s = (SSLSocket) delegate.createSocket();
      return configureTls(s);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
      SSLSocket my = (SSLSocket) delegate.createSocket(s, host, port, autoClose);
      return configureTls(my);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
      SSLSocket my = (SSLSocket) delegate.createSocket(host, port);
      return configureTls(my);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      SSLSocket my = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
      return configureTls(my);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      SSLSocket my = (SSLSocket) delegate.createSocket(host, port);
      return configureTls(my);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      SSLSocket my = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
      return configureTls(my);
    }
  }

  // The timer is created only once; resolveUri runs again so a changed server URL is picked up on
  // each start.
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    Log2.info(this + " onStart");
    startTime = System.currentTimeMillis();
    resolveUri();

    if (timer == null) {
      timer = new Timer();
      pingTask = new PingTask(this);
      timer.scheduleAtFixedRate(pingTask, 0, 4000);
      Log2.info(this + " start timer " + timer);
    }

  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onStop() {
    Log2.info(this + " onStop");

    // While networks are active the client, wires and timer all stay alive across stop.
    if (!domain.hasActiveNetworks()) {
      disconnect();
      // Wires are dropped, so callers must call openWire again after the next start.
      wires.clear();

      Log2.info(this + " stopTimer " + timer);
      if (pingTask != null) {
        pingTask.cancel();
        pingTask = null;
      }
      if (timer != null) {
        // The task is cancelled first, then the timer's queue is purged and the timer is discarded
        // so onStart can create a new one.
        timer.purge();
        timer.cancel();
        timer = null;
      }

    }

  }

  public CloudStream(Lifecycle m_lifecycle, Domain domain, URI url) {
    this.domain = domain;
    this.url = url;
    // resolveUri runs before addObserver because adding an observer to an already started
    // lifecycle dispatches ON_START at once.
    resolveUri();

    m_lifecycle.addObserver(this);
  }


}
