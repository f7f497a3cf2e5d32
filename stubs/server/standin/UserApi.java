// Stand-in for the iPaiPai backend, which can't be had: update check and APK download, auto-login and login,
// user info and profile edit, avatar upload, provinces and cities, feedback and the help page.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Raw;

import static standin.StandInServer.fail;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;

final class UserApi
{
	static void register(final StandInServer s)
	{
		final Db db = s.db;

		// is there a version newer than the client's cVersion? update "0" none, "1" optional, "2" mandatory
		s.route("client/checkUpdate.action", q -> {
			int client = q.i("cVersion", q.i("cversion", 0));
			boolean newer = db.version.code > client;
			return ok(newer ? "发现新版本" + db.version.name : "已是最新版本", "desc", db.version.desc, "update",
					newer ? db.version.mandatory ? "2" : "1" : "0", "updateUrl", newer ? s.url() + "client/download.action" : "");
		});
		s.route("client/download.action", q -> new Raw(200, "application/vnd.android.package-archive", apk(db.version)));

		s.route("user/autoLogin.action", q -> {
			Db.User u = db.userByImei(q.p("user.imei"));
			if (u == null)
				throw fail("该手机尚未注册，请使用手机号登录");
			if (q.p("IMSIID").length() > 0)
				u.imsi = q.p("IMSIID");
			return login(s, u);
		});

		s.route("user/login.action", q -> {
			Db.User u = db.userByPhone(q.p("user.username"));
			if (u == null)
				throw fail("该手机号尚未注册");
			if (u.password == null || !u.password.equalsIgnoreCase(q.p("user.password")))
				throw fail("密码错误");
			String imei = q.p("user.imei");
			if (imei.length() > 0)
			{
				for (Db.User o : db.users)
					if (imei.equals(o.imei))
						o.imei = null;
				u.imei = imei;
			}
			return login(s, u);
		});

		s.route("user/info.action", q -> {
			Db.User me = q.me();
			Db.User u = q.p("viewedId").length() == 0 ? me : db.user(q.p("viewedId"));
			if (u == null)
				throw fail("该用户不存在");
			boolean self = u == me;
			int unReadMessage = 0, unReadComment = 0, unReadAt = 0, fans = 0, focus = 0, shared = 0;
			for (Db.Message m : db.messages)
				if (self && m.recipient.equals(me.id) && !m.read && !m.delByRecipient)
					unReadMessage++;
			for (Db.Comment c : self ? db.comments : new ArrayList<Db.Comment>())
			{
				if (MessageApi.commentOnMine(s, c, me) && !c.seenBy.contains(me.id))
					unReadComment++;
				if (MessageApi.mentions(c, me) && !c.atSeenBy.contains(me.id))
					unReadAt++;
			}
			for (Db.Follow f : db.follows)
			{
				fans += f.followee.equals(u.id) ? 1 : 0;
				focus += f.follower.equals(u.id) ? 1 : 0;
			}
			for (Db.Photo p : db.photos)
				shared += PhotoApi.inZone(p, u.id) ? 1 : 0;
			return ok("查询成功", "retdata", obj("id", u.id, "username", u.username, "mobile", u.username, "nickname", u.nickname,
					"avatar", Shapes.avatar(s, u.id), "gender", u.gender, "signature", u.signature, "address", u.address, "province",
					u.province, "city", u.city, "mailbox", u.mailbox, "state", u.state, "utype", u.utype, "type", u.type, "loginTime",
					u.loginTime == null ? "" : u.loginTime, "imei", self && u.imei != null ? u.imei : "", "password",
					self && u.password != null ? u.password : "", "isFollow", db.follows(me.id, u.id) ? "1" : "0", "isFollowed",
					db.follows(u.id, me.id) ? "1" : "0", "funCount", fans, "focusCount", focus, "sharedCount", shared,
					"unReadMessasge", unReadMessage, "unReadComment", unReadComment, "unReadAt", unReadAt));
		});

		// city and province come as the text "null" when none was chosen
		s.route("user/editInfo.action", q -> {
			Db.User me = q.me();
			me.nickname = q.p("nickname");
			me.signature = q.p("signature");
			me.address = q.p("address");
			me.gender = q.p("gender").equals("0") ? "0" : "1";
			me.province = q.p("province").equals("null") ? null : q.p("province");
			me.city = q.p("city").equals("null") ? null : q.p("city");
			return ok("资料修改成功");
		});

		s.route("user/uploadAvatar.action", q -> {
			Db.User me = q.me();
			if (q.file == null || q.file.length == 0)
				throw fail("没有收到头像");
			me.avatar = "avatar-" + db.nextId() + PhotoApi.extension(q.file);
			db.files.put(me.avatar, q.file);
			return ok("头像上传成功", "retAddress", s.img(me.avatar));
		});

		s.route("area/provinces.action", q -> ok("查询成功", "retdata", Shapes.array(areas(db, ""), a -> area(a, "1"))));
		s.route("area/cities.action", q -> ok("查询成功", "retdata", Shapes.array(areas(db, q.p("provinceCode")), a -> area(a, "2"))));

		s.route("feedback/add.action", q -> {
			if (q.p("subject").trim().length() == 0)
				throw fail("请输入反馈内容");
			Db.Feedback f = new Db.Feedback();
			f.uid = q.me().id;
			f.subject = q.p("subject");
			f.time = Db.now();
			db.feedback.add(f);
			return ok("感谢您的反馈");
		});

		s.route("help/index.action", q -> StandInServer.html("帮助", "<p>爱拍拍 " + StandInServer.esc(db.version.name)
				+ "：拍照、美化、分享到相册广场，参加摄影活动赢取奖品。</p><p>照片分类："
				+ StandInServer.esc(categoryNames(db)) + "</p>"));
	}

	// the login and auto-login answer (LoginActivity.paraserLoginReturnString)
	static JSONObject login(StandInServer s, Db.User u)
	{
		Db db = s.db;
		String sid = db.login(u);
		String prompt = u.loginTime == null ? db.firstLoginPromptTemplate : null;
		u.loginTime = Db.now();
		JSONArray current = new JSONArray();
		for (Db.Event e : db.events)
			if (Db.state(e).equals("1"))
				current.put(obj("id", String.valueOf(e.id), "name", e.name, "tag", e.tag));
		JSONArray categories = new JSONArray();
		for (Db.Category c : db.categories)
			categories.put(obj("dataCode", c.code, "dataName", c.name));
		JSONObject user = obj("id", u.id, "username", u.username, "nickname", u.nickname, "password", u.password == null ? "" : u.password,
				"avatar", Shapes.avatar(s, u.id), "gender", u.gender, "province", u.province, "city", u.city, "signature", u.signature);
		return ok("登录成功", "retdata", obj("sessionid", sid, "user", user, "isBindSina", u.bindSina, "isBindQQ", u.bindQQ,
				"sinaNickName", u.sinaNickName, "qqNickName", u.qqNickName, "homePage", s.url(), "invitePriMsgTemplate",
				db.invitePriMsgTemplate, "inviteSmsTemplate", db.inviteSmsTemplate, "firstLoginPromptTemplate", prompt,
				"currentActivity", current, "categoryList", categories), "secretPassword", u.secretPassword,
				"recommentActivityMsgTemplate", db.recommentActivityMsgTemplate, "recommentCommonMsgTemplate",
				db.recommentCommonMsgTemplate);
	}

	private static List<Db.Area> areas(Db db, String parent)
	{
		List<Db.Area> r = new ArrayList<Db.Area>();
		for (Db.Area a : db.areas)
			if (a.parentCode.equals(parent))
				r.add(a);
		return r;
	}

	private static JSONObject area(Db.Area a, String level)
	{
		return obj("areaCode", a.code, "areaName", a.name, "areaLevel", level, "parentCode", a.parentCode, "list", "");
	}

	private static String categoryNames(Db db)
	{
		StringBuilder b = new StringBuilder();
		for (Db.Category c : db.categories)
			b.append(b.length() > 0 ? "、" : "").append(c.name);
		return b.toString();
	}

	// generated bytes standing in for the APK: a zip with the version's name
	static byte[] apk(Db.Version v) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(out);
		z.putNextEntry(new ZipEntry("version.txt"));
		z.write(("iPaiPai " + v.name + " (" + v.code + ")\n" + v.desc + "\n").getBytes(StandardCharsets.UTF_8));
		z.closeEntry();
		z.close();
		return out.toByteArray();
	}
}
