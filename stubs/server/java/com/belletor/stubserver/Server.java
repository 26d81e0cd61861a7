/*
 * Replacement dispatch server for the push-to-talk client (stubs/server). It speaks the client's protocol over TLS
 * on 127.0.0.1, relays voice over UDP and the UDPTunnel frame, serves files and locations over HTTP (Http.java) and
 * keeps all state in memory, seeded from data.properties.
 * Run: java -cp <classes> com.belletor.stubserver.Server [--port N] [--http-port M] [--data FILE] [--keys DIR]
 * Its self-signed key is made by keytool once in DIR (default <java.io.tmpdir>/stubserver-keys); the client JVM trusts
 * it through -Djavax.net.ssl.trustStore=DIR/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 */
package com.belletor.stubserver;

import com.belletor.pttlib.service.InterpttProtocolHandler.MessageType;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.pttlib.utils.ServerProto.PermissionDenied.DenyType;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Emulates the dispatch server in memory: acceptLoop gives each TLS connection a Session thread
 * that reads type-and-length frames and hands them to handle, which dispatches by MessageType to
 * the login, user, group, department, message and mic handlers. Session threads and the UDP loop
 * touch the shared ents state only while holding the Server monitor. Before login a session
 * answers only Ping, Login and CreateEnt; login sends the organization snapshot and announces the
 * user, and logout reverses that when the connection ends. Voice goes to the talker's applyMic
 * target over UDP to addresses learned from pings, otherwise in UDPTunnel frames.
 */
public class Server {
	public static final String STORE_PASSWORD = "changeit";
	static final int ADMIN_ID = 10000;
	static final int ALL_GROUP = 1000;
	static final long PERMANENT = 4102444800000L; // 2100-01-01
	static final int MAX_FRAME = 128 << 20;

	static class Ent {
		final ServerProto.EntInfo.Builder info = ServerProto.EntInfo.newBuilder();
		final TreeMap<Integer, User> users = new TreeMap<>();
		final TreeMap<Integer, Group> groups = new TreeMap<>();
		final TreeMap<Integer, Dep> deps = new TreeMap<>();
		final List<ServerProto.InstantMessage> msgs = new ArrayList<>();
	}
	static class User {
		final ServerProto.UserInfo.Builder info = ServerProto.UserInfo.newBuilder();
		String password;
		Session session;
		final Map<Integer, String> comments = new TreeMap<>();
		final Map<String, ServerProto.BlockVoice> blocks = new LinkedHashMap<>();
		int id() { return info.getUserId(); }
	}
	static class Group {
		final ServerProto.GroupInfo.Builder info = ServerProto.GroupInfo.newBuilder();
		final Map<Integer, ServerProto.GroupMemberInfo.Builder> members = new LinkedHashMap<>();
		Session talker;
	}
	static class Dep {
		final ServerProto.DepInfo.Builder info = ServerProto.DepInfo.newBuilder();
		final Map<Integer, ServerProto.DepMemberInfo.Builder> members = new LinkedHashMap<>();
	}

	final TreeMap<Integer, Ent> ents = new TreeMap<>();
	final List<ServerProto.Feedback> feedbacks = new ArrayList<>();
	final Map<Integer, Session> sessions = new HashMap<>();
	final Map<SocketAddress, Session> udpSessions = new HashMap<>();
	final String encryptString;
	int nextMsgId = 1;
	int nextSessionId = 1;
	ServerSocket tcp;
	DatagramSocket udp;
	Http http;
	Path trustStore;
	/** Keys for in-process starts, made once and reused so that a trust store cached by the client JVM stays valid. */
	static final Path SHARED_KEYS = Paths.get(System.getProperty("java.io.tmpdir"), "stubserver-keys");

	Server() {
		byte[] r = new byte[8];
		new SecureRandom().nextBytes(r);
		StringBuilder sb = new StringBuilder();
		for(byte b: r) {
			sb.append(String.format("%02x", b));
		}
		encryptString = sb.toString();
	}

	public static void main(String[] args) throws Exception {
		int port = 9638, httpPort = 9639;
		Path data = Paths.get("stubs/server/data.properties"), keys = null;
		for(int i = 0; i + 1 < args.length; i += 2) {
			switch(args[i]) {
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
				case "--data": data = Paths.get(args[i + 1]); break;
				case "--keys": keys = Paths.get(args[i + 1]); break;
				default: throw new IllegalArgumentException(args[i]);
			}
		}
		Server s = start(port, httpPort, data, keys == null ? SHARED_KEYS : keys);
		System.out.println("stub server on 127.0.0.1:" + s.port() + " (TCP/TLS and UDP), HTTP 127.0.0.1:" + s.httpPort());
		System.out.println("client JVM: -Djavax.net.ssl.trustStore=" + s.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
		System.out.println("type: confcall CALLER_ID CALLEE_IDS ROOM [video]   (a conference invitation, as a caller's client sends it)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+");
			if(w.length >= 4 && w[0].equals("confcall") && w[1].matches("\\d+")) {
				ServerProto.ConfCall m = ServerProto.ConfCall.newBuilder().setCallerId(Integer.parseInt(w[1])).setCalleeIds(w[2])
						.setRoomName(w[3]).setNeedVideo(w.length > 4 && w[4].equals("video")).build();
				synchronized(s) {
					for(Ent e: s.ents.values()) {
						if(e.users.containsKey(m.getCallerId())) {
							s.invite(e, m);
						}
					}
				}
			}
		}
		Thread.currentThread().join();
	}

	/** Starts on 127.0.0.1; port 0 picks a free port. */
	public static Server start(int port, int httpPort, Path data) throws Exception {
		return start(port, httpPort, data, SHARED_KEYS);
	}

	public static Server start(int port, int httpPort, Path data, Path keyDir) throws Exception {
		Server s = new Server();
		s.load(data);
		SSLContext ctx = s.makeKeys(keyDir);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		s.tcp = ctx.getServerSocketFactory().createServerSocket(port, 50, lo);
		s.udp = new DatagramSocket(new InetSocketAddress(lo, s.tcp.getLocalPort()));
		s.http = new Http(s, httpPort);
		daemon(s::acceptLoop);
		daemon(s::udpLoop);
		return s;
	}

	public int port() { return tcp.getLocalPort(); }
	public int httpPort() { return http.port(); }
	public Path trustStore() { return trustStore; }

	/** Sends the invitation to each of its callees who is online. */
	void invite(Ent e, ServerProto.ConfCall m) {
		for(String id: m.getCalleeIds().split(",")) {
			User t = id.trim().matches("\\d+") ? e.users.get(Integer.parseInt(id.trim())) : null;
			if(t != null && t.session != null) {
				t.session.send(MessageType.ConfCall, m);
			}
		}
	}

	public void stop() {
		try {
			tcp.close();
		} catch(IOException e) {
		}
		udp.close();
		http.stop();
		synchronized(this) {
			for(Session s: new ArrayList<>(sessions.values())) {
				s.close();
			}
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** A self-signed key made by keytool once per key folder, and a trust store holding only its certificate. */
	SSLContext makeKeys(Path dir) throws Exception {
		Files.createDirectories(dir);
		Path ks = dir.resolve("server.p12");
		trustStore = dir.resolve("trust.p12");
		char[] pw = STORE_PASSWORD.toCharArray();
		if(!Files.exists(ks)) {
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", ks.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if(p.waitFor() != 0) {
				throw new IOException("keytool failed: " + out);
			}
		}
		KeyStore key = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(ks.toFile())) {
			key.load(in, pw);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, pw);
		trust.setCertificateEntry("server", key.getCertificate("server"));
		try(OutputStream out = new FileOutputStream(trustStore.toFile())) {
			trust.store(out, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(key, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	void load(Path data) throws IOException {
		Properties p = new Properties();
		try(Reader r = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		Ent e = new Ent();
		e.info.setEntId(Integer.parseInt(p.getProperty("ent.id"))).setEntName(p.getProperty("ent.name"))
				.setAllMonth(Integer.parseInt(p.getProperty("ent.all_month"))).setRemainMonth(Integer.parseInt(p.getProperty("ent.remain_month")))
				.setAllPerm(Integer.parseInt(p.getProperty("ent.all_perm"))).setRemainPerm(Integer.parseInt(p.getProperty("ent.remain_perm")))
				.setCreateTime(Long.parseLong(p.getProperty("ent.create_time")))
				.setForbidNormalP2P(false).setForbidNormalSeeLocP2P(false).setForceLocate(false)
				.setForbidNormalEnterAllgroup(false).setForbidNormalSeeEnt(false);
		ents.put(e.info.getEntId(), e);
		for(String k: new TreeSet<>(p.stringPropertyNames())) {
			String[] f = p.getProperty(k).split("\\|", -1);
			if(k.startsWith("user.")) {
				long expire = PERMANENT;
				if(!f[5].equals("perm")) {
					try {
						expire = new SimpleDateFormat("yyyy-MM-dd").parse(f[5]).getTime();
					} catch(java.text.ParseException ex) {
						throw new IOException(ex);
					}
				}
				addUser(e, Integer.parseInt(k.substring(5)), f[0], f[1], Integer.parseInt(f[2]), f[3], f[4], expire);
			}
		}
		for(String k: new TreeSet<>(p.stringPropertyNames())) {
			String[] f = p.getProperty(k).split("\\|", -1);
			if(k.startsWith("group.")) {
				Group g = addGroup(e, Integer.parseInt(k.substring(6)), f[0], e.info.getCreateTime());
				for(String m: f[1].split(",")) {
					if(!m.isEmpty()) {
						String[] mr = m.split(":");
						g.members.put(Integer.parseInt(mr[0]), member(g, Integer.parseInt(mr[0]), Integer.parseInt(mr[1])));
					}
				}
				if(g.info.getGroupId() == ALL_GROUP) {
					for(int id: e.users.keySet()) {
						g.members.putIfAbsent(id, member(g, id, 0));
					}
				}
			} else if(k.startsWith("dep.")) {
				Dep d = new Dep();
				d.info.setDepId(Integer.parseInt(k.substring(4))).setParentId(Integer.parseInt(f[0])).setDepName(f[1]);
				for(String m: f[2].split(",")) {
					if(!m.isEmpty()) {
						String[] mt = m.split(":", 2);
						int uid = Integer.parseInt(mt[0]);
						d.members.put(uid, ServerProto.DepMemberInfo.newBuilder().setDepId(d.info.getDepId()).setUserId(uid).setTitle(mt.length > 1 ? mt[1] : ""));
					}
				}
				e.deps.put(d.info.getDepId(), d);
			}
		}
	}

	static User addUser(Ent e, int id, String name, String password, int role, String phone, String email, long expire) {
		User u = new User();
		u.info.setUserId(id).setName(name).setPhone(phone).setEmail(email).setRole(role).setExpireTime(expire).setAudioSource(0);
		u.password = password;
		e.users.put(id, u);
		return u;
	}

	static Group addGroup(Ent e, int id, String name, long created) {
		Group g = new Group();
		g.info.setGroupId(id).setGroupName(name).setCreateTime(created).setFreeMic(false).setForbidNormalPtt(false)
				.setForbidNormalSeeLoc(false).setForbidNormalMessage(false).setForceListen(false).setBlockM2M(false);
		e.groups.put(id, g);
		return g;
	}

	static ServerProto.GroupMemberInfo.Builder member(Group g, int userId, int role) {
		return ServerProto.GroupMemberInfo.newBuilder().setGroupId(g.info.getGroupId()).setUserId(userId).setRole(role)
				.setMicLevel(0).setDumb(false).setMute(false);
	}

	// ---------------------------------------------------------------- TCP sessions

	void acceptLoop() {
		while(!tcp.isClosed()) {
			try {
				Socket sock = tcp.accept();
				Session s;
				synchronized(this) {
					s = new Session(sock, nextSessionId++);
					sessions.put(s.id, s);
				}
				daemon(s);
			} catch(IOException e) {
				// closed, or one failed handshake
			}
		}
	}

	class Session implements Runnable {
		final int id;
		final Socket socket;
		final DataOutputStream out;
		Ent ent;
		User user;
		SocketAddress udpAddr;
		int talkType = -1;
		int talkId;

		Session(Socket socket, int id) throws IOException {
			this.socket = socket;
			this.id = id;
			out = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
		}

		/*
		 * Frame, both directions: uint16 type (big-endian, the ordinal of InterpttProtocolHandler.MessageType),
		 * uint32 length (big-endian), then length bytes of the ServerProto message (for UDPTunnel: the raw voice
		 * packet; for Ping: echoed as received).
		 */
		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
				while(true) {
					int type = in.readUnsignedShort();
					int len = in.readInt();
					if(len < 0 || len > MAX_FRAME) {
						break;
					}
					byte[] data = new byte[len];
					in.readFully(data);
					synchronized(Server.this) {
						try {
							handle(this, type, data);
						} catch(InvalidProtocolBufferException e) {
							// a malformed message is dropped
						}
					}
				}
			} catch(IOException e) {
				// connection ended
			} finally {
				close();
				synchronized(Server.this) {
					logout(this);
				}
			}
		}

		void send(MessageType type, MessageLite msg) {
			sendRaw(type, msg.toByteArray());
		}

		void send(MessageType type, MessageLite.Builder msg) {
			send(type, msg.build());
		}

		void sendRaw(MessageType type, byte[] data) {
			synchronized(out) {
				try {
					out.writeShort(type.ordinal());
					out.writeInt(data.length);
					out.write(data);
					out.flush();
				} catch(IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch(IOException e) {
			}
		}
	}

	void logout(Session s) {
		sessions.remove(s.id);
		if(s.udpAddr != null) {
			udpSessions.remove(s.udpAddr);
		}
		User u = s.user;
		if(u == null || u.session != s) {
			return;
		}
		stopTalking(s);
		u.session = null;
		u.info.setOnline(false).clearSession();
		s.user = null;
		toEnt(s.ent, MessageType.UserInfo, ServerProto.UserInfo.newBuilder().setUserId(u.id()).setOnline(false));
	}

	/** A talker that drops or gives the mic back is announced as stopped. */
	void stopTalking(Session s) {
		if(s.talkType < 0) {
			return;
		}
		ServerProto.UserTalking stop = ServerProto.UserTalking.newBuilder().setFromId(s.user.id())
				.setTargetType(s.talkType).setTargetId(s.talkId).setStart(false).build();
		for(Session t: targets(s, s.talkType, s.talkId, true)) {
			t.send(MessageType.UserTalking, stop);
		}
		release(s);
	}

	void release(Session s) {
		if(s.talkType == 1) {
			Group g = s.ent.groups.get(s.talkId);
			if(g != null && g.talker == s) {
				g.talker = null;
			}
		}
		s.talkType = -1;
	}

	void handle(Session s, int code, byte[] data) throws InvalidProtocolBufferException {
		if(code >= MessageType.values().length) {
			return;
		}
		MessageType type = MessageType.values()[code];
		if(type == MessageType.Ping) {
			s.sendRaw(type, data);
			return;
		}
		if(s.user == null) {
			if(type == MessageType.Login) {
				login(s, ServerProto.Login.parseFrom(data));
			} else if(type == MessageType.CreateEnt) {
				createEnt(s, ServerProto.CreateEnt.parseFrom(data));
			}
			return;
		}
		Ent e = s.ent;
		User u = s.user;
		switch(type) {
			case UDPTunnel:
				relayVoice(s, data);
				break;
			case UserInfo: {
				ServerProto.UserInfo m = ServerProto.UserInfo.parseFrom(data);
				if(m.hasAudioSource()) {
					u.info.setAudioSource(m.getAudioSource());
					toEnt(e, type, ServerProto.UserInfo.newBuilder().setUserId(u.id()).setAudioSource(m.getAudioSource()));
				}
				break;
			}
			case EditUser:
				editUser(s, ServerProto.EditUser.parseFrom(data));
				break;
			case CreateUser:
				createUser(s, ServerProto.CreateUser.parseFrom(data));
				break;
			case DeleteUser: {
				User t = e.users.get(ServerProto.DeleteUser.parseFrom(data).getUserId());
				if(!isManager(u)) {
					deny(s, DenyType.NotManager, "not a manager");
				} else if(t == null || t.id() == ADMIN_ID || t == u) {
					deny(s, DenyType.Generic, "this user cannot be deleted");
				} else {
					if(t.session != null) {
						Session ts = t.session;
						ts.send(MessageType.UserInfo, ServerProto.UserInfo.newBuilder().setUserId(t.id()).setOnline(false));
						logout(ts);
						ts.close();
					}
					e.users.remove(t.id());
					for(Group g: e.groups.values()) {
						g.members.remove(t.id());
					}
					for(Dep d: e.deps.values()) {
						d.members.remove(t.id());
					}
					toEnt(e, type, ServerProto.DeleteUser.newBuilder().setUserId(t.id()));
				}
				break;
			}
			case CreateGroup: {
				Group g = addGroup(e, Math.max(ALL_GROUP, e.groups.lastKey()) + 1,
						ServerProto.CreateGroup.parseFrom(data).getGroupName(), System.currentTimeMillis());
				ServerProto.GroupMemberInfo.Builder mb = member(g, u.id(), 1);
				g.members.put(u.id(), mb);
				s.send(MessageType.GroupInfo, g.info);
				s.send(MessageType.GroupMemberInfo, mb);
				break;
			}
			case GroupInfo: {
				ServerProto.GroupInfo m = ServerProto.GroupInfo.parseFrom(data);
				Group g = e.groups.get(m.getGroupId());
				if(g != null && checkGroup(s, g)) {
					g.info.mergeFrom(m.toBuilder().clearCreateTime().build());
					toGroup(e, g, type, m);
				}
				break;
			}
			case DeleteGroup: {
				ServerProto.DeleteGroup m = ServerProto.DeleteGroup.parseFrom(data);
				Group g = e.groups.get(m.getGroupId());
				if(g == null) {
					break;
				}
				if(g.info.getGroupId() == ALL_GROUP) {
					deny(s, DenyType.Generic, "the all-members group cannot be deleted");
				} else if(checkGroup(s, g)) {
					if(g.talker != null) {
						stopTalking(g.talker);
					}
					toGroup(e, g, type, m);
					e.groups.remove(m.getGroupId());
				}
				break;
			}
			case ChangeGroupMember:
				changeGroupMember(s, ServerProto.ChangeGroupMember.parseFrom(data));
				break;
			case GroupMemberInfo: {
				ServerProto.GroupMemberInfo m = ServerProto.GroupMemberInfo.parseFrom(data);
				Group g = e.groups.get(m.getGroupId());
				ServerProto.GroupMemberInfo.Builder mb = g == null ? null : g.members.get(m.getUserId());
				if(mb != null && checkGroup(s, g)) {
					mb.mergeFrom(m);
					toGroup(e, g, type, m);
				}
				break;
			}
			case EntInfo: {
				ServerProto.EntInfo m = ServerProto.EntInfo.parseFrom(data);
				if(!isManager(u)) {
					deny(s, DenyType.NotManager, "not a manager");
				} else if(m.getEntId() == e.info.getEntId()) {
					ServerProto.EntInfo ch = m.toBuilder().clearAllMonth().clearRemainMonth().clearAllPerm()
							.clearRemainPerm().clearCreateTime().build();
					e.info.mergeFrom(ch);
					toEnt(e, type, ch);
				}
				break;
			}
			case DepInfo: {
				ServerProto.DepInfo m = ServerProto.DepInfo.parseFrom(data);
				if(!isManager(u)) {
					deny(s, DenyType.NotManager, "not a manager");
				} else if(m.getDepId() != 0) {
					Dep d = e.deps.get(m.getDepId());
					if(d != null && m.hasDepName()) {
						d.info.setDepName(m.getDepName());
						toEnt(e, type, ServerProto.DepInfo.newBuilder().setDepId(m.getDepId()).setDepName(m.getDepName()));
					}
				} else if(m.getParentId() == 0 || e.deps.containsKey(m.getParentId())) {
					Dep d = new Dep();
					d.info.setDepId(e.deps.isEmpty() ? 1 : e.deps.lastKey() + 1).setParentId(m.getParentId()).setDepName(m.getDepName());
					e.deps.put(d.info.getDepId(), d);
					toEnt(e, type, d.info);
				}
				break;
			}
			case DeleteDepartment: {
				ServerProto.DeleteDepartment m = ServerProto.DeleteDepartment.parseFrom(data);
				if(!isManager(u)) {
					deny(s, DenyType.NotManager, "not a manager");
				} else if(e.deps.containsKey(m.getDepId())) {
					deleteDep(e, m.getDepId());
					toEnt(e, type, m);
				}
				break;
			}
			case ChangeDepartmentMember: {
				ServerProto.ChangeDepartmentMember m = ServerProto.ChangeDepartmentMember.parseFrom(data);
				Dep d = e.deps.get(m.getDepId());
				if(!isManager(u)) {
					deny(s, DenyType.NotManager, "not a manager");
				} else if(d != null && e.users.containsKey(m.getUserId())) {
					if(m.getAdd()) {
						ServerProto.DepMemberInfo.Builder mb = ServerProto.DepMemberInfo.newBuilder().setDepId(m.getDepId()).setUserId(m.getUserId());
						d.members.putIfAbsent(m.getUserId(), mb);
						toEnt(e, MessageType.DepMemberInfo, d.members.get(m.getUserId()));
					} else if(d.members.remove(m.getUserId()) != null) {
						toEnt(e, type, m);
					}
				}
				break;
			}
			case DepMemberInfo: {
				ServerProto.DepMemberInfo m = ServerProto.DepMemberInfo.parseFrom(data);
				Dep d = e.deps.get(m.getDepId());
				ServerProto.DepMemberInfo.Builder mb = d == null ? null : d.members.get(m.getUserId());
				if(!isManager(u)) {
					deny(s, DenyType.NotManager, "not a manager");
				} else if(mb != null) {
					mb.mergeFrom(m);
					toEnt(e, type, m);
				}
				break;
			}
			case UserComment: {
				ServerProto.UserComment m = ServerProto.UserComment.parseFrom(data);
				u.comments.put(m.getTargetId(), m.getComment());
				s.send(type, m);
				break;
			}
			case InstantMessage:
				instantMessage(s, ServerProto.InstantMessage.parseFrom(data).toBuilder());
				break;
			case QueryOfflineMessage: {
				int max = ServerProto.QueryOfflineMessage.parseFrom(data).getLocalMaxMsgid();
				ServerProto.OfflineMessages.Builder r = ServerProto.OfflineMessages.newBuilder();
				for(ServerProto.InstantMessage im: e.msgs) {
					if(im.getMsgId() > max && visible(e, u, im)) {
						r.addMsg(im);
					}
				}
				s.send(MessageType.OfflineMessages, r);
				break;
			}
			case RequestMessage: {
				ServerProto.RequestMessage m = ServerProto.RequestMessage.parseFrom(data);
				Group g = m.getTargetType() == 1 ? e.groups.get(m.getTargetId()) : null;
				ServerProto.GroupMemberInfo.Builder mb = g == null ? null : g.members.get(u.id());
				User t = e.users.get(m.getAssignedId());
				if(!isManager(u) && (mb == null || mb.getRole() == 0)) {
					deny(s, DenyType.NotManager, "not a manager");
				} else if(t != null && t.session != null) {
					t.session.send(type, m.toBuilder().setCommanderId(u.id()));
				}
				break;
			}
			case ConfCall: {
				invite(e, ServerProto.ConfCall.parseFrom(data).toBuilder().setCallerId(u.id()).build());
				break;
			}
			case BlockVoice: {
				ServerProto.BlockVoice m = ServerProto.BlockVoice.parseFrom(data);
				u.blocks.put(m.getTargetType() + ":" + m.getTargetId(), m);
				s.send(type, m);
				break;
			}
			case Feedback:
				feedbacks.add(ServerProto.Feedback.parseFrom(data));
				break;
			case ApplyMic:
				applyMic(s, ServerProto.ApplyMic.parseFrom(data));
				break;
			case UserTalking: {
				ServerProto.UserTalking m = ServerProto.UserTalking.parseFrom(data).toBuilder().setFromId(u.id()).build();
				for(Session t: targets(s, m.getTargetType(), m.getTargetId(), true)) {
					t.send(type, m);
				}
				break;
			}
			case UserCasting: {
				ServerProto.UserCasting m = ServerProto.UserCasting.parseFrom(data).toBuilder().setFromId(u.id()).build();
				for(Session t: targets(s, m.getTargetType(), m.getTargetId(), false)) {
					t.send(type, m);
				}
				// A finished cast with a recording becomes a cast-record message (type 4), duration in ms.
				if(!m.getStart() && m.hasVideoUrl()) {
					ServerProto.InstantMessage.Builder im = ServerProto.InstantMessage.newBuilder().setFromId(u.id())
							.setTargtType(m.getTargetType()).setTargetId(m.getTargetId()).setMessageType(4)
							.setContent(m.getVideoUrl()).setDuration(m.getDuration());
					if(m.hasThumbnail()) {
						im.setThumbnail(m.getThumbnail());
					}
					instantMessage(s, im);
				}
				break;
			}
			default:
				break;
		}
	}

	void login(Session s, ServerProto.Login m) {
		Ent e = ents.get(m.getEntId());
		User u = e == null ? null : e.users.get(m.getUserId());
		ServerProto.Reject.RejectType r = null;
		if(e == null) {
			r = ServerProto.Reject.RejectType.NoEnt;
		} else if(u == null) {
			r = ServerProto.Reject.RejectType.InvalidUsername;
		} else if(!u.password.equals(m.getPassword())) {
			r = ServerProto.Reject.RejectType.WrongUserPW;
		} else if(u.info.getExpireTime() < System.currentTimeMillis()) {
			r = ServerProto.Reject.RejectType.NoLicense;
		}
		if(r != null) {
			s.send(MessageType.Reject, ServerProto.Reject.newBuilder().setType(r).setReason(r.name()));
			s.close();
			return;
		}
		if(u.session != null) {
			// A second login of the same user: the first client sees itself offline and calls beKicked.
			Session old = u.session;
			old.send(MessageType.UserInfo, ServerProto.UserInfo.newBuilder().setUserId(u.id()).setOnline(false));
			stopTalking(old);
			old.user = null;
			old.close();
		}
		s.ent = e;
		s.user = u;
		u.session = s;
		u.info.setOnline(true).setSession(s.id);
		String host = "127.0.0.1:" + httpPort();
		s.send(MessageType.ServerInfoForClient, ServerProto.ServerInfoForClient.newBuilder().setEncryptString(encryptString)
				.setFileHost(host).setLocationHost(host).setRecordHost(host).setStreamingHost(host).setAvHost(host));
		s.send(MessageType.EntInfo, e.info);
		ServerProto.UsersInfo.Builder users = ServerProto.UsersInfo.newBuilder();
		for(User x: e.users.values()) {
			users.addUserInfo(x.info.setOnline(x.session != null));
		}
		s.send(MessageType.UsersInfo, users);
		ServerProto.GroupsInfo.Builder groups = ServerProto.GroupsInfo.newBuilder();
		ServerProto.GroupMembersInfo.Builder members = ServerProto.GroupMembersInfo.newBuilder();
		for(Group g: e.groups.values()) {
			if(g.members.containsKey(u.id())) {
				groups.addGroupInfo(g.info);
				for(ServerProto.GroupMemberInfo.Builder mb: g.members.values()) {
					members.addGroupMemberInfo(mb);
				}
			}
		}
		s.send(MessageType.GroupsInfo, groups);
		s.send(MessageType.GroupMembersInfo, members);
		ServerProto.DepsInfo.Builder deps = ServerProto.DepsInfo.newBuilder();
		ServerProto.DepMembersInfo.Builder depMembers = ServerProto.DepMembersInfo.newBuilder();
		addDeps(e, 0, deps, depMembers);
		s.send(MessageType.DepsInfo, deps);
		s.send(MessageType.DepMembersInfo, depMembers);
		ServerProto.UserComments.Builder comments = ServerProto.UserComments.newBuilder();
		for(Map.Entry<Integer, String> c: u.comments.entrySet()) {
			comments.addUserComm(ServerProto.UserComment.newBuilder().setTargetId(c.getKey()).setComment(c.getValue()));
		}
		s.send(MessageType.UserComments, comments);
		for(ServerProto.BlockVoice b: u.blocks.values()) {
			s.send(MessageType.BlockVoice, b);
		}
		s.send(MessageType.ServerSync, ServerProto.ServerSync.newBuilder().setUserId(u.id()));
		ServerProto.UserInfo online = ServerProto.UserInfo.newBuilder().setUserId(u.id()).setOnline(true).setSession(s.id).build();
		for(User x: e.users.values()) {
			if(x.session != null && x != u) {
				x.session.send(MessageType.UserInfo, online);
			}
		}
	}

	/** Parents before children, as the client fixes a department's parent on first sight. */
	void addDeps(Ent e, int parent, ServerProto.DepsInfo.Builder deps, ServerProto.DepMembersInfo.Builder members) {
		for(Dep d: e.deps.values()) {
			if(d.info.getParentId() == parent && d.info.getDepId() != parent) {
				deps.addDepInfo(d.info);
				for(ServerProto.DepMemberInfo.Builder mb: d.members.values()) {
					members.addDepMemberInfo(mb);
				}
				addDeps(e, d.info.getDepId(), deps, members);
			}
		}
	}

	void deleteDep(Ent e, int id) {
		e.deps.remove(id);
		for(Dep d: new ArrayList<>(e.deps.values())) {
			if(d.info.getParentId() == id) {
				deleteDep(e, d.info.getDepId());
			}
		}
	}

	void createEnt(Session s, ServerProto.CreateEnt m) {
		ServerProto.CreateEntResult.Builder r = ServerProto.CreateEntResult.newBuilder().setSuccess(false);
		if(!m.getEntName().isEmpty() && !m.getPassword().isEmpty() && ents.lastKey() < 99998) {
			Ent e = new Ent();
			long now = System.currentTimeMillis();
			e.info.setEntId(ents.lastKey() + 1).setEntName(m.getEntName()).setAllMonth(0).setRemainMonth(0)
					.setAllPerm(0).setRemainPerm(0).setCreateTime(now).setForbidNormalP2P(false).setForbidNormalSeeLocP2P(false)
					.setForceLocate(false).setForbidNormalEnterAllgroup(false).setForbidNormalSeeEnt(false);
			ents.put(e.info.getEntId(), e);
			addUser(e, ADMIN_ID, "admin", m.getPassword(), 2, m.getPhone(), m.getEmail(), PERMANENT);
			Group g = addGroup(e, ALL_GROUP, "", now);
			g.members.put(ADMIN_ID, member(g, ADMIN_ID, 1));
			Dep d = new Dep();
			d.info.setDepId(1).setParentId(0).setDepName(m.getEntName());
			e.deps.put(1, d);
			r.setSuccess(true).setEntId(e.info.getEntId()).setEntName(m.getEntName()).setRemainMonth(0);
		}
		s.send(MessageType.CreateEntResult, r);
	}

	static boolean isManager(User u) {
		return u.id() == ADMIN_ID || u.info.getRole() > 0;
	}

	/** Organization managers and the group's monitors and managers may change a group. */
	boolean checkGroup(Session s, Group g) {
		ServerProto.GroupMemberInfo.Builder mb = g.members.get(s.user.id());
		if(isManager(s.user) || (mb != null && mb.getRole() > 0)) {
			return true;
		}
		deny(s, DenyType.NotManager, "not a group manager");
		return false;
	}

	static void deny(Session s, DenyType type, String reason) {
		s.send(MessageType.PermissionDenied, ServerProto.PermissionDenied.newBuilder().setType(type).setReason(reason));
	}

	void toEnt(Ent e, MessageType type, MessageLite.Builder msg) {
		toEnt(e, type, msg.build());
	}

	void toEnt(Ent e, MessageType type, MessageLite msg) {
		for(User u: e.users.values()) {
			if(u.session != null) {
				u.session.send(type, msg);
			}
		}
	}

	void toGroup(Ent e, Group g, MessageType type, MessageLite msg) {
		for(int id: g.members.keySet()) {
			User u = e.users.get(id);
			if(u != null && u.session != null) {
				u.session.send(type, msg);
			}
		}
	}

	/** The online sessions of a target (1 = group members, 0 = the user), with or without the sender. */
	List<Session> targets(Session s, int targetType, int targetId, boolean withSender) {
		List<Session> r = new ArrayList<>();
		if(targetType == 1) {
			Group g = s.ent.groups.get(targetId);
			if(g != null) {
				for(int id: g.members.keySet()) {
					User u = s.ent.users.get(id);
					if(u != null && u.session != null && (withSender || u.session != s)) {
						r.add(u.session);
					}
				}
			}
		} else {
			User u = s.ent.users.get(targetId);
			if(u != null && u.session != null && u.session != s) {
				r.add(u.session);
			}
			if(withSender) {
				r.add(s);
			}
		}
		return r;
	}

	void editUser(Session s, ServerProto.EditUser m) {
		Ent e = s.ent;
		User t = e.users.get(m.getUserId());
		boolean adminChange = m.hasRole() || m.hasAddMonthCard() || m.hasAddPermCard();
		if(t == null) {
			deny(s, DenyType.Generic, "no such user");
			return;
		}
		if((t != s.user || adminChange) && !isManager(s.user)) {
			deny(s, DenyType.NotManager, "not a manager");
			return;
		}
		if(m.hasOldPassword() && !m.getOldPassword().equals(t.password)) {
			deny(s, DenyType.Generic, "wrong password");
			return;
		}
		if((m.hasAddMonthCard() && (m.getAddMonthCard() <= 0 || e.info.getRemainMonth() < m.getAddMonthCard()))
				|| (m.hasAddPermCard() && (m.getAddPermCard() <= 0 || e.info.getRemainPerm() < m.getAddPermCard()))) {
			deny(s, DenyType.NoCard, "not enough cards");
			return;
		}
		ServerProto.UserInfo.Builder ch = ServerProto.UserInfo.newBuilder().setUserId(t.id());
		if(m.hasName()) {
			ch.setName(m.getName());
		}
		if(m.hasPhone()) {
			ch.setPhone(m.getPhone());
		}
		if(m.hasEmail()) {
			ch.setEmail(m.getEmail());
		}
		if(m.hasAvatarUrl()) {
			ch.setAvatarUrl(m.getAvatarUrl());
		}
		if(m.hasRole()) {
			ch.setRole(m.getRole());
		}
		if(m.hasPassword()) {
			t.password = m.getPassword();
		}
		if(m.hasAddMonthCard()) {
			ch.setExpireTime(addMonths(t.info.getExpireTime(), m.getAddMonthCard()));
			e.info.setRemainMonth(e.info.getRemainMonth() - m.getAddMonthCard());
		}
		if(m.hasAddPermCard()) {
			ch.setExpireTime(PERMANENT);
			e.info.setRemainPerm(e.info.getRemainPerm() - m.getAddPermCard());
		}
		t.info.mergeFrom(ch.build());
		s.send(MessageType.EditUser, m);
		if(ch.build().getAllFields().size() > 1) {
			toEnt(e, MessageType.UserInfo, ch);
		}
		if(m.hasAddMonthCard() || m.hasAddPermCard()) {
			toEnt(e, MessageType.EntInfo, ServerProto.EntInfo.newBuilder().setEntId(e.info.getEntId())
					.setRemainMonth(e.info.getRemainMonth()).setRemainPerm(e.info.getRemainPerm()));
		}
	}

	static long addMonths(long expire, int months) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Math.max(expire, System.currentTimeMillis()));
		c.add(Calendar.MONTH, months);
		return c.getTimeInMillis();
	}

	void createUser(Session s, ServerProto.CreateUser m) {
		Ent e = s.ent;
		int month = m.getMonthCard(), perm = m.getPermCard();
		if(!isManager(s.user)) {
			deny(s, DenyType.NotManager, "not a manager");
			return;
		}
		if(month > 0 ? e.info.getRemainMonth() < month : perm <= 0 || e.info.getRemainPerm() < perm) {
			deny(s, DenyType.NoCard, "not enough cards");
			return;
		}
		int id = e.users.lastKey() + 1;
		if(id > 99998) {
			deny(s, DenyType.Generic, "no free user id");
			return;
		}
		User u = addUser(e, id, m.getName(), m.getPassword().isEmpty() ? "123456" : m.getPassword(), 0, m.getPhone(),
				m.getEmail(), month > 0 ? addMonths(0, month) : PERMANENT);
		u.info.setOnline(false);
		if(month > 0) {
			e.info.setRemainMonth(e.info.getRemainMonth() - month);
		} else {
			e.info.setRemainPerm(e.info.getRemainPerm() - perm);
		}
		toEnt(e, MessageType.UserInfo, u.info);
		Group all = e.groups.get(ALL_GROUP);
		if(all != null) {
			all.members.put(id, member(all, id, 0));
			toGroup(e, all, MessageType.GroupMemberInfo, all.members.get(id).build());
		}
		toEnt(e, MessageType.EntInfo, ServerProto.EntInfo.newBuilder().setEntId(e.info.getEntId())
				.setRemainMonth(e.info.getRemainMonth()).setRemainPerm(e.info.getRemainPerm()));
	}

	void changeGroupMember(Session s, ServerProto.ChangeGroupMember m) {
		Ent e = s.ent;
		Group g = e.groups.get(m.getGroupId());
		User t = e.users.get(m.getUserId());
		if(g == null || t == null) {
			return;
		}
		if(m.getAdd()) {
			if(g.members.containsKey(t.id()) || !checkGroup(s, g)) {
				return;
			}
			ServerProto.GroupMemberInfo.Builder mb = member(g, t.id(), 0);
			toGroup(e, g, MessageType.GroupMemberInfo, mb.build());
			g.members.put(t.id(), mb);
			// The client ignores ChangeGroupMember{add}, so the new member gets the group itself.
			if(t.session != null) {
				t.session.send(MessageType.GroupInfo, g.info);
				ServerProto.GroupMembersInfo.Builder all = ServerProto.GroupMembersInfo.newBuilder();
				for(ServerProto.GroupMemberInfo.Builder x: g.members.values()) {
					all.addGroupMemberInfo(x);
				}
				t.session.send(MessageType.GroupMembersInfo, all);
			}
		} else if(g.members.containsKey(t.id()) && (t == s.user || checkGroup(s, g))) {
			if(g.talker != null && g.talker.user == t) {
				stopTalking(g.talker);
			}
			toGroup(e, g, MessageType.ChangeGroupMember, m);
			g.members.remove(t.id());
		}
	}

	boolean visible(Ent e, User u, ServerProto.InstantMessage im) {
		if(im.getFromId() == u.id()) {
			return true;
		}
		if(im.getTargtType() == 1) {
			Group g = e.groups.get(im.getTargetId());
			return g != null && g.members.containsKey(u.id());
		}
		return im.getTargetId() == u.id();
	}

	void instantMessage(Session s, ServerProto.InstantMessage.Builder m) {
		Ent e = s.ent;
		User u = s.user;
		if(m.getTargtType() == 1) {
			Group g = e.groups.get(m.getTargetId());
			ServerProto.GroupMemberInfo.Builder mb = g == null ? null : g.members.get(u.id());
			if(mb == null) {
				deny(s, DenyType.Generic, "not a group member");
				return;
			}
			if(g.info.getForbidNormalMessage() && mb.getRole() == 0 && !isManager(u)) {
				deny(s, DenyType.ForbidMessage, "messages are forbidden in this group");
				return;
			}
		} else if(!e.users.containsKey(m.getTargetId())) {
			return;
		} else if(e.info.getForbidNormalP2P() && !isManager(u)) {
			deny(s, DenyType.ForbidMessage, "one-to-one messages are forbidden");
			return;
		}
		ServerProto.InstantMessage im = m.setFromId(u.id()).setMsgId(nextMsgId++).setTime(System.currentTimeMillis()).build();
		e.msgs.add(im);
		for(Session t: targets(s, im.getTargtType(), im.getTargetId(), true)) {
			t.send(MessageType.InstantMessage, im);
		}
	}

	void applyMic(Session s, ServerProto.ApplyMic m) {
		Ent e = s.ent;
		User u = s.user;
		ServerProto.ApplyMic.Builder r = m.toBuilder();
		if(!m.getApplyGiveback()) {
			release(s);
			s.send(MessageType.ApplyMic, r.setSuccess(true));
			return;
		}
		boolean ok;
		if(m.getTargetType() == 1) {
			Group g = e.groups.get(m.getTargetId());
			ServerProto.GroupMemberInfo.Builder mb = g == null ? null : g.members.get(u.id());
			if(mb == null || mb.getDumb() || (g.info.getForbidNormalPtt() && !g.info.getFreeMic() && mb.getRole() == 0 && !isManager(u))) {
				ok = false;
			} else if(g.talker == null || g.talker == s) {
				ok = true;
			} else {
				// One talker per group: an urgent request or a higher mic level takes the mic away.
				Session old = g.talker;
				ServerProto.GroupMemberInfo.Builder oldMb = g.members.get(old.user.id());
				ok = m.getUrgent() || (oldMb != null && oldMb.getMicLevel() < mb.getMicLevel());
				if(ok) {
					old.send(MessageType.StopTalk, ServerProto.StopTalk.getDefaultInstance());
					release(old);
				}
			}
			if(ok) {
				release(s);
				g.talker = s;
			}
		} else {
			ok = e.users.containsKey(m.getTargetId()) && (!e.info.getForbidNormalP2P() || isManager(u));
			if(ok) {
				release(s);
			}
		}
		if(ok) {
			s.talkType = m.getTargetType();
			s.talkId = m.getTargetId();
		}
		s.send(MessageType.ApplyMic, r.setSuccess(ok));
	}

	// ---------------------------------------------------------------- voice

	/*
	 * UDP datagrams on the TCP port number. Client ping: byte 0x00, then PacketDataStream varints of the
	 * organization id, the user id and a time; the server records the sender address for that logged-in user and
	 * echoes the datagram. Voice (type 1) from a recorded address, or in a UDPTunnel frame, goes to
	 * the other members of the talker's target with varint(sender user id) inserted after byte 0.
	 */
	void udpLoop() {
		byte[] buf = new byte[65536];
		while(!udp.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch(IOException e) {
				continue;
			}
			if(p.getLength() == 0) {
				continue;
			}
			byte[] d = Arrays.copyOf(p.getData(), p.getLength());
			int type = (d[0] >> 5) & 7;
			synchronized(this) {
				if(type == 0 && d.length > 1) {
					int[] pos = {1};
					Ent e = ents.get(readVarint(d, pos));
					User u = e == null ? null : e.users.get(readVarint(d, pos));
					Session s = u == null ? null : u.session;
					if(s != null) {
						if(s.udpAddr != null) {
							udpSessions.remove(s.udpAddr);
						}
						s.udpAddr = p.getSocketAddress();
						udpSessions.put(s.udpAddr, s);
						sendUdp(s.udpAddr, d);
					}
				} else if(type == 1) {
					Session s = udpSessions.get(p.getSocketAddress());
					if(s != null && s.user != null) {
						relayVoice(s, d);
					}
				}
			}
		}
	}

	void relayVoice(Session s, byte[] packet) {
		if(s.talkType < 0 || packet.length == 0 || ((packet[0] >> 5) & 7) != 1) {
			return;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream(packet.length + 5);
		o.write(packet[0]);
		writeVarint(o, s.user.id());
		o.write(packet, 1, packet.length - 1);
		byte[] out = o.toByteArray();
		for(Session t: targets(s, s.talkType, s.talkId, false)) {
			if(t.udpAddr != null) {
				sendUdp(t.udpAddr, out);
			} else {
				t.sendRaw(MessageType.UDPTunnel, out);
			}
		}
	}

	void sendUdp(SocketAddress to, byte[] d) {
		try {
			udp.send(new DatagramPacket(d, d.length, to));
		} catch(IOException e) {
		}
	}

	/** PacketDataStream varint, non-negative values. */
	static void writeVarint(ByteArrayOutputStream o, int v) {
		if(v < 0x80) {
			o.write(v);
		} else if(v < 0x4000) {
			o.write((v >> 8) | 0x80);
			o.write(v);
		} else if(v < 0x200000) {
			o.write((v >> 16) | 0xC0);
			o.write(v >> 8);
			o.write(v);
		} else if(v < 0x10000000) {
			o.write((v >> 24) | 0xE0);
			o.write(v >> 16);
			o.write(v >> 8);
			o.write(v);
		} else {
			o.write(0xF0);
			for(int i = 24; i >= 0; i -= 8) {
				o.write(v >> i);
			}
		}
	}

	/** PacketDataStream varint at pos[0] (non-negative forms), advancing pos; -1 when cut short. */
	static int readVarint(byte[] d, int[] pos) {
		int off = pos[0];
		if(off >= d.length) {
			return -1;
		}
		int b = d[off] & 0xFF;
		int n = (b & 0x80) == 0 ? 0 : (b & 0xC0) == 0x80 ? 1 : (b & 0xE0) == 0xC0 ? 2 : (b & 0xF0) == 0xE0 ? 3 : (b & 0xFC) == 0xF0 ? 4 : -1;
		if(n < 0 || off + n >= d.length) {
			return -1;
		}
		int v = n == 4 ? 0 : b & (0x7F >> n);
		for(int i = 1; i <= n; i++) {
			v = (v << 8) | (d[off + i] & 0xFF);
		}
		pos[0] = off + n + 1;
		return v;
	}
}
