// Stand-in for the iPaiPai backend, which can't be had: its in-memory state. Tests read and set these public
// lists and fields directly (lock on the Db object while the server runs); the seed file fills what no client call creates.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Db
{
	public static class User
	{
		public String id, username, password, imei, imsi, nickname = "", avatar, gender = "1", signature = "", address = "",
				province, city, mailbox = "", state = "1", utype = "0", type = "0", loginTime, secretPassword, sinaNickName,
				qqNickName;
		public int bindSina, bindQQ;
	}

	public static class Photo
	{
		public String id, authorId, name = "", desc = "", address = "", category = "", activityId = "", storyId = "",
				model = "", lat, lon, width = "", height = "", uploadDate, state = "1", file;
		public int isOpen = 1, viewTimes, recommandTimes;
		// false for a batch upload into the album only (isShare=0): not in the zone, feed, plaza or search
		public boolean shared = true;
		public Set<String> praise = new LinkedHashSet<String>();
		// forward origin (null when the photo is the author's own)
		public String srcId, srcAuthorId, srcUploadDate;
	}

	public static class Comment
	{
		public String id, linkId, uid, comment, createTime, parentId;
		public boolean expert;
		// users who have seen it in their comments list / @me list, and who removed it from those lists
		public Set<String> seenBy = new LinkedHashSet<String>(), atSeenBy = new LinkedHashSet<String>(),
				hiddenFor = new LinkedHashSet<String>();
	}

	public static class Follow
	{
		public String follower, followee;

		public Follow(String follower, String followee)
		{
			this.follower = follower;
			this.followee = followee;
		}
	}

	public static class Story
	{
		public String id, userId, name = "", comments = "", category = "", isOpen = "1", createTime;
	}

	public static class Event
	{
		public int id;
		public String name, address = "", category = "", startDate, finishDate, flag = "0", rule = "", tag = "", agreement = "",
				creator = "", thumbnail, banner, extendName, extendContent;
		public List<Prize> prizes = new ArrayList<Prize>();
		public List<Award> awards = new ArrayList<Award>();
	}

	public static class Prize
	{
		public String id, name, picture, ranking;
		public int num, price;
	}

	// a prize given to a photo of the event
	public static class Award
	{
		public String id, imgId, prizeId, comments = "", prizeDate;
		public int score;
	}

	// the event's discussion wall (互动): a post, or a reply to a post when parentId is set
	public static class Post
	{
		public String id, activityId, parentId, uid, comments, commentDate;
	}

	public static class Message
	{
		public String id, sender, recipient, message, sendTime;
		public boolean read, delBySender, delByRecipient;
	}

	public static class Feedback
	{
		public String uid, subject, time;
	}

	public static class WeiboSend
	{
		public String uid, fromWhere, comments, imgId, time;
	}

	public static class Share
	{
		public String uid, imgId, activityId, time;
		public int count;
	}

	public static class Category
	{
		public String code, name;
	}

	public static class Area
	{
		public String code, name, parentCode;
	}

	public static class Ad
	{
		public String id, title, pic, url, city = "";
	}

	public static class Banner
	{
		public String id, name, img, url = "", linkData = "";
	}

	public static class Version
	{
		public int code;
		public String name, desc;
		public boolean mandatory;
	}

	public final List<User> users = new ArrayList<User>();
	public final List<Photo> photos = new ArrayList<Photo>();
	public final List<Comment> comments = new ArrayList<Comment>();
	public final List<Follow> follows = new ArrayList<Follow>();
	public final List<Story> stories = new ArrayList<Story>();
	public final List<Event> events = new ArrayList<Event>();
	public final List<Post> posts = new ArrayList<Post>();
	public final List<Message> messages = new ArrayList<Message>();
	public final List<Feedback> feedback = new ArrayList<Feedback>();
	public final List<WeiboSend> weiboSends = new ArrayList<WeiboSend>();
	public final List<Share> shares = new ArrayList<Share>();
	public final List<Category> categories = new ArrayList<Category>();
	public final List<Category> plaza = new ArrayList<Category>();
	public final List<Area> areas = new ArrayList<Area>();
	public final List<Ad> ads = new ArrayList<Ad>();
	public final List<Banner> banners = new ArrayList<Banner>();
	public final Version version = new Version();
	// message templates sent at login
	public String invitePriMsgTemplate, inviteSmsTemplate, firstLoginPromptTemplate, recommentActivityMsgTemplate,
			recommentCommonMsgTemplate;
	// session id -> user id
	public final Map<String, String> sessions = new HashMap<String, String>();
	// stored files (uploads and generated placeholders) by name, served by image/view.action?file=<name>
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private int mNextId = 1000;

	public synchronized String nextId()
	{
		return String.valueOf(mNextId++);
	}

	public static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public String login(User u)
	{
		String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(sid, u.id);
		return sid;
	}

	public User user(String id)
	{
		for (User u : users)
			if (u.id.equals(id))
				return u;
		return null;
	}

	public User userByPhone(String username)
	{
		for (User u : users)
			if (username.equals(u.username))
				return u;
		return null;
	}

	public User userByImei(String imei)
	{
		for (User u : users)
			if (imei.length() > 0 && imei.equals(u.imei))
				return u;
		return null;
	}

	public Photo photo(String id)
	{
		for (Photo p : photos)
			if (p.id.equals(id))
				return p;
		return null;
	}

	public Comment comment(String id)
	{
		for (Comment c : comments)
			if (c.id.equals(id))
				return c;
		return null;
	}

	public Story story(String id)
	{
		for (Story s : stories)
			if (s.id.equals(id))
				return s;
		return null;
	}

	public Event event(String id)
	{
		for (Event e : events)
			if (String.valueOf(e.id).equals(id))
				return e;
		return null;
	}

	public boolean follows(String follower, String followee)
	{
		for (Follow f : follows)
			if (f.follower.equals(follower) && f.followee.equals(followee))
				return true;
		return false;
	}

	// "1" open for joining, "0" finished, "2" not started yet
	public static String state(Event e)
	{
		String now = now();
		return now.compareTo(e.finishDate) > 0 ? "0" : now.compareTo(e.startDate) >= 0 ? "1" : "2";
	}

	// a generated placeholder picture stored under name, returned as the file name
	public String placeholder(String name)
	{
		if (!files.containsKey(name))
			files.put(name, StandInServer.png(48, 48, name.hashCode() & 0xffffff));
		return name;
	}

	// the seed file: stubs/server/seed.json from the project's folder (or the file named by the system property standin.seed)
	void load() throws Exception
	{
		File f = new File(System.getProperty("standin.seed", "stubs/server/seed.json"));
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++)
		{
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getString("id");
			u.username = o.getString("username");
			u.password = o.optString("password", null);
			u.imei = o.optString("imei", null);
			u.nickname = o.optString("nickname", "");
			u.gender = o.optString("gender", "1");
			u.signature = o.optString("signature", "");
			u.province = o.optString("province", null);
			u.city = o.optString("city", null);
			u.loginTime = o.optString("loginTime", null);
			u.avatar = placeholder("avatar-" + u.id + ".png");
			users.add(u);
		}
		categories(seed.getJSONArray("categories"), categories);
		categories(seed.getJSONArray("plaza"), plaza);
		a = seed.getJSONArray("areas");
		for (int i = 0; i < a.length(); i++)
		{
			JSONObject o = a.getJSONObject(i);
			Area r = new Area();
			r.code = o.getString("code");
			r.name = o.getString("name");
			r.parentCode = o.optString("parentCode", "");
			areas.add(r);
		}
		a = seed.getJSONArray("events");
		for (int i = 0; i < a.length(); i++)
		{
			JSONObject o = a.getJSONObject(i);
			Event e = new Event();
			e.id = o.getInt("id");
			e.name = o.getString("name");
			e.address = o.optString("address");
			e.category = o.optString("category");
			e.startDate = o.getString("startDate");
			e.finishDate = o.getString("finishDate");
			e.flag = o.optString("flag", "0");
			e.rule = o.optString("rule");
			e.tag = o.optString("tag");
			e.agreement = o.optString("agreement");
			e.creator = o.optString("creator");
			e.extendName = o.optString("extendName", null);
			e.extendContent = o.optString("extendContent", null);
			e.thumbnail = placeholder("event-" + e.id + ".png");
			e.banner = placeholder("event-banner-" + e.id + ".png");
			JSONArray pa = o.optJSONArray("prizes");
			for (int j = 0; pa != null && j < pa.length(); j++)
			{
				JSONObject po = pa.getJSONObject(j);
				Prize p = new Prize();
				p.id = po.getString("id");
				p.name = po.getString("name");
				p.ranking = po.getString("ranking");
				p.num = po.getInt("num");
				p.price = po.getInt("price");
				p.picture = placeholder("prize-" + p.id + ".png");
				e.prizes.add(p);
			}
			events.add(e);
		}
		a = seed.getJSONArray("banners");
		for (int i = 0; i < a.length(); i++)
		{
			JSONObject o = a.getJSONObject(i);
			Banner b = new Banner();
			b.id = o.getString("id");
			b.name = o.getString("name");
			b.url = o.optString("url");
			b.linkData = o.optString("linkData");
			b.img = placeholder("banner-" + i + ".png");
			banners.add(b);
		}
		a = seed.getJSONArray("ads");
		for (int i = 0; i < a.length(); i++)
		{
			JSONObject o = a.getJSONObject(i);
			Ad ad = new Ad();
			ad.id = o.getString("id");
			ad.title = o.getString("title");
			ad.url = o.getString("url");
			ad.city = o.optString("city");
			ad.pic = placeholder("ad-" + ad.id + ".png");
			ads.add(ad);
		}
		JSONObject v = seed.getJSONObject("version");
		version.code = v.getInt("code");
		version.name = v.getString("name");
		version.desc = v.getString("desc");
		version.mandatory = v.optBoolean("mandatory");
		JSONObject t = seed.getJSONObject("templates");
		invitePriMsgTemplate = t.getString("invitePriMsg");
		inviteSmsTemplate = t.getString("inviteSms");
		firstLoginPromptTemplate = t.getString("firstLoginPrompt");
		recommentActivityMsgTemplate = t.getString("recommentActivityMsg");
		recommentCommonMsgTemplate = t.getString("recommentCommonMsg");
	}

	private static void categories(JSONArray a, List<Category> to) throws Exception
	{
		for (int i = 0; i < a.length(); i++)
		{
			Category c = new Category();
			c.code = a.getJSONObject(i).getString("code");
			c.name = a.getJSONObject(i).getString("name");
			to.add(c);
		}
	}
}
