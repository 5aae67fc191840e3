// Stand-in for the tracker server (it can't be had): a small WebSocket server on 127.0.0.1 that
// speaks the protocol the client (com.draribex.plugin.p2pcom.tracker.Tracker) speaks. It gives
// each client a uuid, groups clients by the videoID of their init, answers a groupRequest with a
// groupResponse listing the group's other members (the requester offers to them) and tells those
// members of the newcomer through peerListModif, relays each transfer to the client named by
// remotePeerID (adding askingPeerID), and tells the group when a client leaves (peerDisconnected).
// send() lets a test or example push any other tracker message (params, playbackManagement, ...).
package tracker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerServer extends WebSocketServer {

    /** One connected client. */
    public static class Client {
        public final String uuid;
        public final WebSocket socket;
        public String videoID;
        public String group;
        /** When the client joined its group (epoch ms). */
        public long joinDate;
        /** Every message the client sent, in order. */
        public final List<JSONObject> received = new CopyOnWriteArrayList<>();

        Client(String uuid, WebSocket socket) {
            this.uuid = uuid;
            this.socket = socket;
        }
    }

    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, String> groupsByVideo = new LinkedHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    /** Not the server's own monitor, which stop() holds while it waits for the socket thread. */
    private final Object lock = new Object();

    /** A tracker on 127.0.0.1 with a free port (launch() starts one and waits until it listens). */
    public TrackerServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
    }

    /** Starts the server and waits until it listens. */
    public static TrackerServer launch() throws InterruptedException {
        TrackerServer server = new TrackerServer();
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("tracker did not start");
        }
        return server;
    }

    /** The URL clients connect to. */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        synchronized (lock) {
            Client client = new Client(UUID.randomUUID().toString(), socket);
            socket.setAttachment(client);
            clients.put(client.uuid, client);
            send(client.uuid, json("type", "uuid", "uuid", client.uuid));
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        synchronized (lock) {
            Client client = socket.getAttachment();
            if (client == null) {
                return;
            }
            JSONObject message;
            try {
                message = new JSONObject(text);
            } catch (JSONException e) {
                return;
            }
            client.received.add(message);
            switch (message.optString("type")) {
                case "init":
                    client.videoID = message.optString("videoID");
                    break;
                case "groupRequest":
                    joinGroup(client);
                    break;
                case "transfer":
                    Client to = clients.get(message.optString("remotePeerID"));
                    if (to != null) {
                        to.socket.send(with(message, "askingPeerID", client.uuid).toString());
                    }
                    break;
                default:
                    // leaveGroup, analytics, hdmof: nothing to answer
                    break;
            }
        }
    }

    private void joinGroup(Client client) {
        if (client.videoID == null) {
            return;
        }
        String group = groupsByVideo.get(client.videoID);
        if (group == null) {
            group = "group-" + (groupsByVideo.size() + 1);
            groupsByVideo.put(client.videoID, group);
        }
        if (!group.equals(client.group)) {
            client.group = group;
            client.joinDate = System.currentTimeMillis();
        }
        JSONArray others = new JSONArray();
        for (Client member : members(group)) {
            if (member != client) {
                others.put(entry(member, client, "add"));
                send(member.uuid, json("type", "peerListModif",
                        "list", new JSONArray().put(entry(client, member, "add"))));
            }
        }
        send(client.uuid, json("type", "groupResponse", "group", group,
                "joinDate", client.joinDate, "list", others));
    }

    /** How {@code peer} is described to {@code to}: same IP when their sockets share an address. */
    private JSONObject entry(Client peer, Client to, String modification) {
        boolean sameIP = peer.socket.getRemoteSocketAddress().getAddress()
                .equals(to.socket.getRemoteSocketAddress().getAddress());
        return json("uuid", peer.uuid, "modification", modification, "joinDate", peer.joinDate,
                "sameIP", sameIP, "sameCountry", sameIP, "sameRegion", sameIP, "sameCity", sameIP);
    }

    private List<Client> members(String group) {
        List<Client> members = new ArrayList<>();
        for (Client c : clients.values()) {
            if (group.equals(c.group)) {
                members.add(c);
            }
        }
        return members;
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (lock) {
            Client client = socket.getAttachment();
            if (client == null || clients.remove(client.uuid) == null) {
                return;
            }
            if (client.group != null) {
                for (Client member : members(client.group)) {
                    send(member.uuid, json("type", "peerDisconnected", "uuid", client.uuid));
                }
            }
        }
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
        ex.printStackTrace();
    }

    /** Sends a message to the client with this uuid; false if it is not connected. */
    public boolean send(String uuid, JSONObject message) {
        synchronized (lock) {
            Client client = clients.get(uuid);
            if (client == null || !client.socket.isOpen()) {
                return false;
            }
            client.socket.send(message.toString());
            return true;
        }
    }

    /** The connected clients, in the order they connected. */
    public List<Client> clients() {
        synchronized (lock) {
            return new ArrayList<>(clients.values());
        }
    }

    /** A JSON object of the given keys and values, e.g. json("type", "params", "maxUploadPercent", 20). */
    public static JSONObject json(Object... keysAndValues) {
        return with(new JSONObject(), keysAndValues);
    }

    private static JSONObject with(JSONObject object, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
