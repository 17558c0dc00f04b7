/*
 * Stand-in for the head-office server, which can't be had here. It answers the app's requests on
 * 127.0.0.1: one EUC-KR request line in, one EUC-KR line of JSON out (quotes sent as &quote;), a
 * new connection each. Master data comes from a data file (stubs/headoffice.txt); returns are kept
 * in memory while it runs. It also serves the update package over HTTP.
 *
 * Start: java stubs/headoffice/HeadOfficeServer.java stubs/headoffice.txt 2012
 */
package headoffice;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HeadOfficeServer {

	private static final String CHARSET = "EUC-KR";
	private static final String[] KIND_NAMES = {"정상반품", "지시반품"};

	/** A return: kind "0" normal or "1" head-office instruction, its lines by barcode. */
	private static class Return {
		String no;
		String kind = "0";
		String fiatDt = "";
		String fiatNo = "";
		String stopYn = "N";
		final Map<String, Integer> lines = new LinkedHashMap<>();

		Return(String no) {
			this.no = no;
		}

		String kindName() {
			return KIND_NAMES[Integer.parseInt(kind)];
		}

		int total() {
			int sum = 0;
			for (int qty : lines.values()) {
				sum += qty;
			}
			return sum;
		}
	}

	private final Path dataFile;
	private String version = "";
	private String apkName = "";
	private String notice = "";
	/** id -> id, password, name, company, shop code, shop name */
	private final Map<String, String[]> users = new HashMap<>();
	/** barcode -> barcode, brand, style code, style name, colour name, size */
	private final Map<String, String[]> products = new HashMap<>();
	/** instruction date, number, text */
	private final List<String[]> fiats = new ArrayList<>();
	/** company|shop|date -> numbered returns */
	private final Map<String, List<Return>> returns = new HashMap<>();
	/** company|shop|date|device -> the return being made ("NEW") */
	private final Map<String, Return> inProgress = new HashMap<>();

	private ServerSocket serverSocket;
	private HttpServer http;

	public HeadOfficeServer(Path dataFile) throws IOException {
		this.dataFile = dataFile;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			String[] rest = Arrays.copyOfRange(f, 1, f.length);
			switch (f[0]) {
				case "VERSION": version = f[1]; break;
				case "APK": apkName = f[1]; break;
				case "NOTICE": notice = f[1]; break;
				case "USER": users.put(f[1], rest); break;
				case "PRODUCT": products.put(f[1], rest); break;
				case "FIAT": fiats.add(rest); break;
				default: throw new IOException("unknown line in " + dataFile + ": " + line);
			}
		}
	}

	/** Listens on 127.0.0.1 at port (0: any free one) and returns the port. */
	public int start(int port) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		serverSocket = new ServerSocket(port, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/" + apkName, exchange -> {
			byte[] body = Files.readAllBytes(dataFile.resolveSibling(apkName));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		Thread thread = new Thread(this::serve, "head-office stand-in");
		thread.setDaemon(true);
		thread.start();
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
		http.stop(0);
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
				String request = in.readLine();
				if (request != null) {
					PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), CHARSET), true);
					out.println(toJson(handle(request)).replace("\"", "&quote;"));
				}
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private Map<String, Object> handle(String request) {
		String[] f = request.split(",", -1);
		for (int i = 0; i < f.length; i++) {
			f[i] = f[i].trim();
		}
		try {
			switch (f[0]) {
				case "PROC_MO_LOGIN": return login(f);
				case "PROC_MO_NOTICE": return reply(f[0], "00").with("NOTICE", notice);
				case "PROC_MO_RETURNNO": return returnNumbers(f);
				case "PROC_MO_RETURNFIATNO": return fiatNumbers(f);
				case "PROC_MO_RTN_SELECT": return select(f);
				case "PROC_MO_RTN_INSERT": return insert(f);
				case "PROC_MO_RTN_NEW": return newReturn(f);
				case "PROC_MO_RTN_CHG": return change(f);
				case "PROC_MO_RTN_COM": return complete(f);
				case "PROC_MO_RTN_CAN": return cancel(f);
				case "PROC_MO_RETURN_RPT1_MAST": return reportMaster(f);
				case "PROC_MO_RETURN_RPT1_DETL": return reportDetail(f);
				default: return fail(f[0], "알 수 없는 요청입니다.");
			}
		} catch (RuntimeException e) {
			return fail(f[0], "잘못된 요청입니다.");
		}
	}

	/** 1 user id, 2 password, 3 device, 4 app version, 5 server IP */
	private Map<String, Object> login(String[] f) {
		String[] user = users.get(f[1]);
		if (user == null || !user[1].equals(f[2])) {
			return fail(f[0], "아이디 또는 비밀번호가 올바르지 않습니다.");
		}
		if (!version.equals(f[4])) {
			return reply(f[0], "98").with("RESULT", "새 버전(" + version + ")으로 업데이트해야 합니다.")
					.with("URL", "http://127.0.0.1:" + http.getAddress().getPort() + "/" + apkName)
					.with("APKNM", apkName);
		}
		return reply(f[0], "00").with("COMPANYCD", user[3]).with("USERID", user[0]).with("USERPWD", user[1])
				.with("SHOPCD", user[4]).with("SHOPNM", user[5]).with("USERNM", user[2]);
	}

	/** 1 company, 2 shop, 3 return date */
	private Map<String, Object> returnNumbers(String[] f) {
		List<Map<String, Object>> data = new ArrayList<>();
		for (Return r : returnsOf(f[1], f[2], f[3])) {
			data.add(new Json().with("RETURNNO", r.no).with("RETURNINFO",
					r.no + " " + r.kindName() + " " + r.total() + "개 " + r.stopYn));
		}
		return list(f[0], data, "반품 내역이 없습니다.");
	}

	/** 3 instruction date */
	private Map<String, Object> fiatNumbers(String[] f) {
		List<Map<String, Object>> data = new ArrayList<>();
		for (String[] fiat : fiats) {
			if (fiat[0].equals(f[3])) {
				data.add(new Json().with("FIATNO", fiat[1]).with("FIATINFO", fiat[1] + " " + fiat[2]));
			}
		}
		return list(f[0], data, "지시 내역이 없습니다.");
	}

	/** 1 company, 2 shop, 3 date, 4 return no, 10 device */
	private Map<String, Object> select(String[] f) {
		Return r = find(f[1], f[2], f[3], f[4], f[10]);
		return r == null ? fail(f[0], "반품 내역이 없습니다.") : returnReply(f[0], r, "조회되었습니다.");
	}

	/** 1 company, 2 shop, 3 kind, 4 date, 5 instr. date, 6 instr. no, 7 barcode, 8 return no, 10 device */
	private Map<String, Object> insert(String[] f) {
		String[] product = products.get(f[7]);
		if (product == null) {
			return fail(f[0], "등록되지 않은 바코드입니다. : " + f[7]);
		}
		boolean fiat = f[3].equals("1");
		if (fiat && fiats.stream().noneMatch(x -> x[0].equals(f[5]) && x[1].equals(f[6]))) {
			return fail(f[0], "지시번호가 올바르지 않습니다.");
		}
		Return r = f[8].equals("NEW")
				? inProgress.computeIfAbsent(String.join("|", f[1], f[2], f[4], f[10]), k -> new Return("NEW"))
				: find(f[1], f[2], f[4], f[8], f[10]);
		if (r == null) {
			return fail(f[0], "반품 내역이 없습니다.");
		}
		if (r.stopYn.equals("Y")) {
			return fail(f[0], "완료된 반품입니다.");
		}
		r.kind = fiat ? "1" : "0";
		r.fiatDt = fiat ? f[5] : "";
		r.fiatNo = fiat ? f[6] : "";
		r.lines.merge(f[7], 1, Integer::sum);
		return returnReply(f[0], r, "등록되었습니다.");
	}

	/** 1 company, 2 shop, 3 date, 5 device */
	private Map<String, Object> newReturn(String[] f) {
		inProgress.remove(String.join("|", f[1], f[2], f[3], f[5]));
		return reply(f[0], "00").with("RESULT", "신규 반품입니다.");
	}

	/** 1 company, 2 shop, 3 date, 4 return no, 5 mode, 6 barcode, 8 new qty, 10 device */
	private Map<String, Object> change(String[] f) {
		Return r = find(f[1], f[2], f[3], f[4], f[10]);
		if (r == null || !r.lines.containsKey(f[6])) {
			return fail(f[0], "반품 내역이 없습니다.");
		}
		if (r.stopYn.equals("Y")) {
			return fail(f[0], "완료된 반품입니다.");
		}
		switch (f[5]) {
			case "1": r.lines.put(f[6], Integer.parseInt(f[8])); break;
			case "2": r.lines.remove(f[6]); break;
			case "3": r.lines.clear(); break;
			default: return fail(f[0], "잘못된 요청입니다.");
		}
		return returnReply(f[0], r, "변경되었습니다.");
	}

	/** 1 company, 2 shop, 4 date, 7 return no, 10 device */
	private Map<String, Object> complete(String[] f) {
		Return r = find(f[1], f[2], f[4], f[7], f[10]);
		if (r == null || r.lines.isEmpty()) {
			return fail(f[0], "등록된 상품이 없습니다.");
		}
		if (r.no.equals("NEW")) {
			inProgress.remove(String.join("|", f[1], f[2], f[4], f[10]));
			List<Return> day = returns.computeIfAbsent(String.join("|", f[1], f[2], f[4]), k -> new ArrayList<>());
			String[] ymd = f[4].split("-");
			r.no = String.format("%s%02d%02d%03d", ymd[0], Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]), day.size() + 1);
			day.add(r);
		}
		r.stopYn = "Y";
		return returnReply(f[0], r, "저장되었습니다. 반품번호 : " + r.no);
	}

	/** 1 company, 2 shop, 3 date, 4 return no, 10 device */
	private Map<String, Object> cancel(String[] f) {
		Return r = find(f[1], f[2], f[3], f[4], f[10]);
		if (r == null || !r.stopYn.equals("Y")) {
			return fail(f[0], "완료된 반품이 아닙니다.");
		}
		r.stopYn = "N";
		return returnReply(f[0], r, "취소되었습니다.");
	}

	/** 1 company, 2 shop, 3 kind filter (0 all, 1 normal, 2 instruction), 4 date */
	private Map<String, Object> reportMaster(String[] f) {
		List<Map<String, Object>> data = new ArrayList<>();
		for (Return r : returnsOf(f[1], f[2], f[4])) {
			if (f[3].equals("0") || Integer.parseInt(f[3]) - 1 == Integer.parseInt(r.kind)) {
				data.add(new Json().with("RTNDLVNO", r.no).with("FIATGBNM", r.kindName())
						.with("STOPYN", r.stopYn).with("CFMYN", "N").with("CFMDT", "").with("FIATDT", r.fiatDt)
						.with("FIATNO", r.fiatNo).with("RTNDLVQTY", String.valueOf(r.total())));
			}
		}
		return list(f[0], data, "반품 내역이 없습니다.");
	}

	/** 1 company, 2 shop, 4 date, 5 return no */
	private Map<String, Object> reportDetail(String[] f) {
		Return r = find(f[1], f[2], f[4], f[5], "");
		List<Map<String, Object>> data = new ArrayList<>();
		if (r != null) {
			for (Map.Entry<String, Integer> line : r.lines.entrySet()) {
				String[] p = products.get(line.getKey());
				data.add(new Json().with("BRANDNM", p[1]).with("STYLECD", p[2]).with("STYLENM", p[3])
						.with("COLORNM", p[4]).with("SIZECD", p[5]).with("RTNDLVQTY", String.valueOf(line.getValue())));
			}
		}
		return list(f[0], data, "반품 내역이 없습니다.");
	}

	private List<Return> returnsOf(String company, String shop, String date) {
		return returns.getOrDefault(String.join("|", company, shop, date), new ArrayList<>());
	}

	/** "NEW" is the device's return in progress; any other number a stored return. */
	private Return find(String company, String shop, String date, String no, String device) {
		if (no.equals("NEW")) {
			return inProgress.get(String.join("|", company, shop, date, device));
		}
		for (Return r : returnsOf(company, shop, date)) {
			if (r.no.equals(no)) {
				return r;
			}
		}
		return null;
	}

	private Map<String, Object> returnReply(String proc, Return r, String result) {
		List<Map<String, Object>> data = new ArrayList<>();
		for (Map.Entry<String, Integer> line : r.lines.entrySet()) {
			String[] p = products.get(line.getKey());
			data.add(new Json().with("STYLECD", p[2]).with("COLORNM", p[4]).with("SIZECD", p[5])
					.with("RTNDLVQTY", String.valueOf(line.getValue())).with("BARCODE", line.getKey()));
		}
		return reply(proc, "00").with("RTNDLVNO", r.no).with("FIATGB", r.kind)
				.with("FIATGBNM", r.kindName()).with("FIATDT", r.fiatDt).with("FIATNO", r.fiatNo)
				.with("TOTRTNDLVQTY", String.valueOf(r.total())).with("STOPYN", r.stopYn).with("CFMYN", "N")
				.with("RESULT", result).with("DATA", data);
	}

	private Map<String, Object> list(String proc, List<Map<String, Object>> data, String none) {
		return data.isEmpty() ? fail(proc, none) : reply(proc, "00").with("DATA", data);
	}

	private Map<String, Object> fail(String proc, String result) {
		return reply(proc, "99").with("RESULT", result);
	}

	private Json reply(String proc, String code) {
		return new Json().with("CODE", code).with("PROCEDURENM", proc);
	}

	/** A JSON object that keeps its order; values are strings or lists of objects. */
	private static class Json extends LinkedHashMap<String, Object> {
		Json with(String key, Object value) {
			put(key, value);
			return this;
		}
	}

	@SuppressWarnings("unchecked")
	private static String toJson(Object value) {
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<Object>) value) {
				sb.append(sb.length() > 1 ? "," : "").append(toJson(item));
			}
			return sb.append(']').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	public static void main(String[] args) throws Exception {
		HeadOfficeServer server = new HeadOfficeServer(Paths.get(args[0]));
		int port = server.start(Integer.parseInt(args[1]));
		System.out.println("head-office stand-in listening on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}
}
