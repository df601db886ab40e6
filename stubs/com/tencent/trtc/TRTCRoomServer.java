// Stand-in for Tencent's TRTC room service, which the stand-in TRTCCloud joins at the system property
// trtc.server (host:port). A loopback server of JSON lines: it relays, between members of one room,
// arrivals and departures, video/audio availability and custom command messages, and tells a newcomer
// who is already there and what they have on.
// Start: TRTCRoomServer <port>
package com.tencent.trtc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives each loopback connection its own thread. A connection's first JSON line joins a room, and
 * each later line is stamped with the sender's userId and relayed. Every room change happens under
 * the mRooms lock, so joins, relays and leaves on one server are ordered.
 */
public class TRTCRoomServer extends Thread {

    private final ServerSocket mServer;
    private final Map<Integer, Map<String, Member>> mRooms = new HashMap<>();

    private static class Member {
        final PrintWriter out;
        final Map<String, JSONObject> states = new HashMap<>();

        Member(PrintWriter out) {
            this.out = out;
        }
    }

    public TRTCRoomServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        TRTCRoomServer server = new TRTCRoomServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("trtc.server=127.0.0.1:" + server.getPort());
        server.join();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = mServer.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        String userId = null;
        Map<String, Member> room = null;
        Member me = null;
        try (Socket ignored = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            me = new Member(new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8));
            JSONObject join = JSON.parseObject(in.readLine());
            userId = join.getString("userId");
            synchronized (mRooms) {
                room = mRooms.computeIfAbsent(join.getInteger("roomId"), roomId -> new LinkedHashMap<>());
                me.out.println("{\"op\":\"joined\"}");
                for (Map.Entry<String, Member> other : room.entrySet()) {
                    me.out.println(event("enter", other.getKey()));
                    for (JSONObject state : other.getValue().states.values()) {
                        if (state.getBooleanValue("available")) {
                            me.out.println(state.toJSONString());
                        }
                    }
                }
                relay(room, userId, event("enter", userId));
                room.put(userId, me);
            }
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject msg = JSON.parseObject(line);
                msg.put("userId", userId);
                synchronized (mRooms) {
                    if (!"cmd".equals(msg.getString("op"))) {
                        me.states.put(msg.getString("op"), msg);
                    }
                    relay(room, userId, msg.toJSONString());
                }
            }
        } catch (Exception ignored) {
        } finally {
            synchronized (mRooms) {
                // The two-argument remove drops the entry only if it still maps to this
                // connection. A newer join under the same userId has already replaced it, so that
                // user is not announced as leaving.
                if (room != null && room.remove(userId, me)) {
                    relay(room, userId, event("leave", userId));
                }
            }
        }
    }

    private static String event(String op, String userId) {
        JSONObject msg = new JSONObject();
        msg.put("op", op);
        msg.put("userId", userId);
        return msg.toJSONString();
    }

    private static void relay(Map<String, Member> room, String from, String msg) {
        for (Map.Entry<String, Member> member : room.entrySet()) {
            if (!member.getKey().equals(from)) {
                member.getValue().out.println(msg);
            }
        }
    }
}
