// A stand-in for the update server that AppUpdate asks, for tests and tries on this machine.
// Start: java stubs/UpdateServer.java PORT APK PACKAGE VERSION
// On 127.0.0.1:PORT, GET /<APK's file name> answers the APK's bytes; any other GET prints the request with its
// query and answers {"app-update":{"apkurl":…,"version":VERSION,"packagename":PACKAGE,"md5":…}} for the APK as it is now.
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		File apk = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(apk.toPath());
			if (exchange.getRequestURI().getPath().equals("/" + apk.getName()) == false) {
				System.out.println("GET " + exchange.getRequestURI());
				String md5;
				try {
					md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				String apkUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + apk.getName();
				body = ("{\"app-update\":{\"apkurl\":\"" + apkUrl + "\",\"version\":\"" + args[3] + "\",\"packagename\":\"" + args[2]
						+ "\",\"md5\":\"" + md5 + "\"}}").getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Update server on http://127.0.0.1:" + args[0] + "/update");
	}
}
