// Stand-in for the iPaiPai backend, which can't be had: the core. Plain HTTP on com.sun.net.httpserver with a
// routing table (each *Api file registers the paths of its domain), sessions, request parameters, JSON and HTML
// answers, the seed, the in-memory state (Db) and generated placeholder pictures.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer
{
	public interface Route
	{
		// answers a JSONObject (JSON), a String (an HTML page) or a Raw
		Object serve(Req q) throws Exception;
	}

	// thrown by a route: answers retcode != 0 with retmsg
	public static class Refusal extends RuntimeException
	{
		public final int code;

		public Refusal(int code, String msg)
		{
			super(msg);
			this.code = code;
		}
	}

	public static class Raw
	{
		final int status;
		final String type;
		final byte[] bytes;

		public Raw(int status, String type, byte[] bytes)
		{
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	// one request: its path (without ;jsessionid=), the query merged with the form or multipart fields (these win),
	// the uploaded file, and the session's user
	public static class Req
	{
		public final Db db;
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public byte[] file;
		public String sid;
		public Db.User user;

		Req(Db db, HttpExchange ex) throws IOException
		{
			this.db = db;
			String p = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
			String pathSid = null;
			int j = p.toLowerCase().indexOf(";jsessionid=");
			if (j >= 0)
			{
				pathSid = p.substring(j + 12).replaceFirst(";.*", "");
				p = p.substring(0, j);
			}
			path = p;
			form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher cs = Pattern.compile("(?i)charset=\"?([\\w-]+)").matcher(type);
			Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8;
			if (type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
				form(new String(body, StandardCharsets.ISO_8859_1), charset);
			else if (type.toLowerCase().startsWith("multipart/form-data"))
				multipart(body, type.replaceFirst("(?i).*boundary=\"?([^\";]+).*", "$1"), charset);
			else if (body.length > 0)
				file = body;
			String cookieSid = null;
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			for (int i = 0; cookies != null && i < cookies.size(); i++)
				for (String c : cookies.get(i).split(";"))
					if (c.trim().startsWith("JSESSIONID=") && cookieSid == null)
						cookieSid = c.trim().substring(11);
			for (String s : new String[] { cookieSid, pathSid, params.get("sessionid") })
				if (s != null && db.sessions.containsKey(s) && user == null)
				{
					sid = s;
					user = db.user(db.sessions.get(s));
				}
		}

		private void form(String s, Charset charset)
		{
			if (s == null || s.isEmpty())
				return;
			for (String kv : s.split("&"))
			{
				int e = kv.indexOf('=');
				params.put(decode(e < 0 ? kv : kv.substring(0, e), charset), e < 0 ? "" : decode(kv.substring(e + 1), charset));
			}
		}

		private static String decode(String s, Charset charset)
		{
			try
			{
				return URLDecoder.decode(s, charset);
			}
			catch (IllegalArgumentException e)
			{
				return s;
			}
		}

		private void multipart(byte[] body, String boundary, Charset charset)
		{
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delim, 0);
			while (at >= 0 && at + delim.length + 2 <= body.length && body[at + delim.length] != '-')
			{
				int head = at + delim.length + 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
				int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
				if (next < 0)
					break;
				String h = new String(body, head, headEnd - head, charset);
				byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
				Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(h);
				String n = name.find() ? name.group(1) : "";
				if (h.toLowerCase().contains("filename=") || n.equals("upload"))
				{
					if (file == null || n.equals("upload"))
						file = content;
				}
				else
					params.put(n, new String(content, charset));
				at = next;
			}
		}

		private static int indexOf(byte[] a, byte[] b, int from)
		{
			outer: for (int i = from; i <= a.length - b.length; i++)
			{
				for (int k = 0; k < b.length; k++)
					if (a[i + k] != b[k])
						continue outer;
				return i;
			}
			return -1;
		}

		public String p(String k)
		{
			String v = params.get(k);
			return v == null ? "" : v;
		}

		public int i(String k, int def)
		{
			try
			{
				return Integer.parseInt(p(k).trim());
			}
			catch (NumberFormatException e)
			{
				return def;
			}
		}

		// the logged-in user, or a refusal
		public Db.User me()
		{
			if (user == null)
				throw new Refusal(-1, "请先登录");
			return user;
		}

		// my user id, or "" before login
		public String uid()
		{
			return user == null ? "" : user.id;
		}
	}

	public final Db db = new Db();
	private final Map<String, Route> mRoutes = new HashMap<String, Route>();
	private HttpServer mHttp;

	// starts on 127.0.0.1:port (0 = any free port) with the seed's state
	public static StandInServer start(int port)
	{
		try
		{
			StandInServer s = new StandInServer();
			s.db.load();
			s.route("image/view.action", s::image);
			UserApi.register(s);
			PhotoApi.register(s);
			CommentApi.register(s);
			FollowApi.register(s);
			AlbumApi.register(s);
			EventApi.register(s);
			MessageApi.register(s);
			WeiboApi.register(s);
			s.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.mHttp.createContext("/", s::handle);
			s.mHttp.start();
			return s;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("the stand-in server did not start", e);
		}
	}

	public String url()
	{
		return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
	}

	public void stop()
	{
		mHttp.stop(0);
	}

	public void route(String path, Route r)
	{
		mRoutes.put(path, r);
	}

	// the full-size URL of a stored file (it holds a '?': the client appends "&from=CLIENT&imageId=")
	public String img(String file)
	{
		return url() + "image/view.action?file=" + file;
	}

	// a thumbnail's URL (the same bytes)
	public String thumb(String file, int size)
	{
		return img(file) + "&size=" + size;
	}

	private Object image(Req q)
	{
		byte[] b = db.files.get(q.p("file"));
		if (b == null)
			return new Raw(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
		Db.Photo p = db.photo(q.p("imageId"));
		if (p != null && q.p("from").equals("CLIENT"))
			p.viewTimes++;
		String type = b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
				: b.length > 1 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png" : "application/octet-stream";
		return new Raw(200, type, b);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Object answer;
		try
		{
			// one request at a time, under the state's lock (tests take it too)
			synchronized (db)
			{
				Req q = new Req(db, ex);
				Route r = mRoutes.get(q.path);
				try
				{
					answer = r == null ? new Raw(404, "text/plain", ("no such path: " + q.path).getBytes(StandardCharsets.UTF_8)) : r.serve(q);
				}
				catch (Refusal e)
				{
					answer = obj("retcode", e.code, "retmsg", e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			answer = new Raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		Raw raw = answer instanceof Raw ? (Raw) answer
				: answer instanceof JSONObject ? new Raw(200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8))
				: new Raw(200, "text/html;charset=UTF-8", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(raw.bytes);
		out.close();
	}

	// a JSON object from key, value, key, value...; a null value is JSON null
	public static JSONObject obj(Object... kv)
	{
		return put(new JSONObject(), kv);
	}

	// adds key, value, key, value... to o
	public static JSONObject put(JSONObject o, Object... kv)
	{
		try
		{
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	// success: retcode 0, retmsg, and more keys
	public static JSONObject ok(String msg, Object... kv)
	{
		return put(obj(kv), "retcode", 0, "retmsg", msg);
	}

	public static Refusal fail(String msg)
	{
		return new Refusal(1, msg);
	}

	public static String html(String title, String body)
	{
		return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>\n"
				+ body + "\n</body></html>";
	}

	public static String esc(String s)
	{
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// a small valid PNG of one colour (0xRRGGBB)
	public static byte[] png(int w, int h, int rgb)
	{
		try
		{
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++)
			{
				z.write(0);
				for (int x = 0; x < w; x++)
					z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
