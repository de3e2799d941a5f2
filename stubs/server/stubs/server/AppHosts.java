/*
 * Stand-in for the app maker's hosts and the image hosts (test code, not part of the app):
 * version.example (the version files VersionCheckTask reads, from stubs/data/version/),
 * cdn.example (colour theme previews: /themes/5/preview.zip and /themes/5/<theme>.png, one
 * placeholder picture per ColoringTheme), crash-report.example (keeps what CrashHandler posts),
 * plain pages with a <title> (app.example, docs.company.example, ...; for the share-title fetch),
 * the install-tracking host apptizer.example, t.co redirects, and pictures for pbs.twimg.com and the other image hosts (uploaded ones as
 * stored, the rest generated).
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.norrato.jigtwi.android.coloring.ColoringTheme;

final class AppHosts {

	private final StandInServer srv;

	AppHosts(StandInServer srv) {
		this.srv = srv;
	}

	/** Answers the request if its host is one of these; false otherwise. */
	boolean handle(Req r) throws IOException {
		switch (r.host) {
		case "version.example":
			if (r.path.matches("/android/app_version(_test)?_10913\\.txt")) {
				r.send(200, "text/plain;charset=utf-8", TwitterState.resource("version" + r.path.substring(8)));
			} else {
				notFound(r);
			}
			return true;
		case "cdn.example":
			themes(r);
			return true;
		case "crash-report.example":
			if (r.path.equals("/report") && r.method.equals("POST")) {
				synchronized (srv) {
					srv.crashReports.add(r.param("report") == null ? "" : r.param("report"));
				}
				r.sendText(200, "text/plain;charset=utf-8", "OK");
			} else {
				notFound(r);
			}
			return true;
		case "apptizer.example":
			// The install-tracking service: it takes each tracking request and keeps nothing.
			if (r.path.startsWith("/p/track")) {
				r.sendText(200, "text/plain;charset=utf-8", "OK");
			} else {
				notFound(r);
			}
			return true;
		case "t.co": {
			String address;
			synchronized (srv) {
				address = srv.state.tco.get("https://t.co" + r.path);
			}
			if (address != null) {
				r.redirect(301, address);
			} else {
				notFound(r);
			}
			return true;
		}
		case "app.example":
		case "docs.company.example":
		case "secure.company.example":
		case "oauth.example":
		case "twitter.com":
		case "mobile.twitter.com":
			r.sendText(200, "text/html;charset=utf-8", "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>Stand-in page "
					+ r.host + r.path + "</title>\n</head>\n<body>\n<p>Stand-in page for " + r.host + r.path + "</p>\n</body>\n</html>\n");
			return true;
		case "pbs.twimg.com":
		case "image.movapic.com":
		case "cdn.f.st-hatena.com":
		case "yfrog.com":
		case "instagr.am":
		case "instagram.com":
		case "www.instagram.com":
		case "p.twpl.jp":
		case "api.mobypicture.com":
		case "img.ly":
		case "i.ytimg.com":
			image(r);
			return true;
		default:
			return false;
		}
	}

	private static void notFound(Req r) throws IOException {
		r.sendText(404, "text/html;charset=utf-8", "<html><head><title>404 Not Found</title></head><body>Not found</body></html>");
	}

	/** preview.zip holds <theme>.png for every theme; <theme>.png is that theme's preview. */
	private void themes(Req r) throws IOException {
		if (r.path.equals("/themes/5/preview.zip")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (ColoringTheme theme : ColoringTheme.values()) {
					zip.putNextEntry(new ZipEntry(theme.name().toLowerCase() + ".png"));
					zip.write(png(96, 96, color(theme.name())));
					zip.closeEntry();
				}
			}
			r.send(200, "application/zip", bytes.toByteArray());
			return;
		}
		for (ColoringTheme theme : ColoringTheme.values()) {
			if (r.path.equals("/themes/5/" + theme.name().toLowerCase() + ".png")) {
				r.send(200, "image/png", png(240, 400, color(theme.name())));
				return;
			}
		}
		notFound(r);
	}

	/** An uploaded picture (size suffixes such as _normal or :small ignored), else a generated one. */
	private void image(Req r) throws IOException {
		String key = r.path.replaceFirst(":[a-z]+$", "").replaceFirst("_(normal|bigger|mini|reasonably_small|400x400)(?=\\.)", "");
		byte[] stored;
		synchronized (srv) {
			stored = r.host.equals("pbs.twimg.com") ? srv.state.images.get(key) : null;
		}
		if (stored != null) {
			boolean jpeg = stored.length > 2 && (stored[0] & 0xff) == 0xff && (stored[1] & 0xff) == 0xd8;
			r.send(200, jpeg ? "image/jpeg" : "image/png", stored);
			return;
		}
		int size = r.path.contains("_normal") ? 48 : r.path.contains("_bigger") ? 73 : r.path.contains("_mini") ? 24 : 0;
		r.send(200, "image/png", size > 0 ? png(size, size, color(key)) : png(300, 200, color(key)));
	}

	private static int color(String seed) {
		return (seed.hashCode() & 0x7f7f7f) + 0x404040;
	}

	/** A PNG of one colour (8-bit RGB, no interlace). */
	static byte[] png(int w, int h, int rgb) throws IOException {
		byte[] raw = new byte[h * (w * 3 + 1)];
		for (int y = 0; y < h; y++) {
			int row = y * (w * 3 + 1);
			for (int x = 0; x < w; x++) {
				raw[row + 1 + x * 3] = (byte) (rgb >> 16);
				raw[row + 2 + x * 3] = (byte) (rgb >> 8);
				raw[row + 3 + x * 3] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0)
				.put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
