// Stand-in for the iPaiPai backend, which can't be had: events (活动): the ad, the hall with banners, the normal
// list, detail, the photo lists (new, hot, mine, prized, expert), the first-join agreement, the discussion wall
// and its replies, and the HTML pages (rank, notice, seckill, rule, prizes, best picture, prized photos, sponsor).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Req;

import static standin.StandInServer.esc;
import static standin.StandInServer.fail;
import static standin.StandInServer.html;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;

final class EventApi
{
	static void register(final StandInServer s)
	{
		final Db db = s.db;

		s.route("ad/list.action", q -> ok("查询成功", "retdata", Shapes.array(db.ads, ad -> obj("id", ad.id, "title", ad.title, "pic",
				s.img(ad.pic), "url", absolute(s, ad.url), "city", ad.city))));

		// one answer holds the list (events not finished), the banners and the finished events (recommendPager)
		s.route("activity/hall.action", q -> {
			List<Db.Event> open = new ArrayList<Db.Event>(), finished = new ArrayList<Db.Event>();
			for (Db.Event e : Shapes.newestFirst(db.events))
				(Db.state(e).equals("0") ? finished : open).add(e);
			int size = q.i("imageSize", 4);
			return ok("查询成功", "activityPager", Shapes.pager(q, open, e -> hallItem(s, q, e, size)), "recommendPager",
					Shapes.pager(finished, 1, 0, e -> hallItem(s, q, e, size)), "bannerList", Shapes.array(db.banners, b -> obj("id",
							b.id, "name", b.name, "imgUrl", s.img(b.img), "url", absolute(s, b.url), "linkData", b.linkData)));
		});

		s.route("activity/normalList.action", q -> {
			List<Db.Event> l = new ArrayList<Db.Event>();
			for (Db.Event e : Shapes.newestFirst(db.events))
				if (e.flag.equals("0"))
					l.add(e);
			return ok("查询成功", "retdata", Shapes.pager(q, l, e -> hallItem(s, q, e, 4)));
		});

		s.route("activity/detail.action", q -> {
			Db.Event e = event(q);
			List<Db.Photo> l = photos(db, e, q.uid());
			return ok("查询成功", "activity", obj("id", e.id, "name", e.name, "creator", e.creator, "bannerUrl", s.img(e.banner),
					"startDate", e.startDate, "finishDate", e.finishDate, "flag", e.flag, "state", Db.state(e), "rule", e.rule,
					"imgCount", l.size(), "personCount", authors(l).size(), "ruleUrl", page(s, "rule", e), "prizeUrl", page(s, "prize", e)));
		});

		s.route("activity/images.action", q -> ok("查询成功", "retdata", Shapes.pager(q, photos(db, event(q), q.uid()), p -> Shapes.photoItem(s, p))));

		// by praise, then views
		s.route("activity/hotImages.action", q -> {
			List<Db.Photo> l = photos(db, event(q), q.uid());
			l.sort(Comparator.comparingInt((Db.Photo p) -> -p.praise.size()).thenComparingInt(p -> -p.viewTimes));
			return ok("查询成功", "retdata", Shapes.pager(q, l, p -> Shapes.photoItem(s, p)));
		});

		s.route("activity/myImages.action", q -> {
			List<Db.Photo> l = new ArrayList<Db.Photo>();
			for (Db.Photo p : photos(db, event(q), q.uid()))
				if (p.authorId.equals(q.me().id))
					l.add(p);
			return ok("查询成功", "retdata", Shapes.pager(q, l, p -> Shapes.photoItem(s, p)));
		});

		s.route("activity/prizeImages.action", q -> {
			List<Db.Photo> l = new ArrayList<Db.Photo>();
			for (Db.Award a : event(q).awards)
				if (db.photo(a.imgId) != null)
					l.add(db.photo(a.imgId));
			return ok("查询成功", "retdata", Shapes.pager(q, l, p -> Shapes.photoItem(s, p)));
		});

		s.route("activity/expertImages.action", q -> {
			List<Db.Photo> l = new ArrayList<Db.Photo>();
			for (Db.Photo p : photos(db, event(q), q.uid()))
				for (Db.Comment c : db.comments)
					if (c.expert && c.linkId.equals(p.id) && !l.contains(p))
						l.add(p);
			return ok("查询成功", "retdata", Shapes.pager(q, l, p -> Shapes.photoItem(s, p)));
		});

		// flag 0 (show the agreement) until I have a photo in the event
		s.route("activity/isFirstJoin.action", q -> {
			Db.Event e = event(q);
			boolean first = e.agreement.length() > 0;
			for (Db.Photo p : photos(db, e, q.me().id))
				first &= !p.authorId.equals(q.me().id);
			return ok("查询成功", "flag", first ? 0 : 1, "agreement", e.agreement);
		});

		s.route("activity/interactionList.action", q -> {
			Db.Event e = event(q);
			List<Db.Post> l = new ArrayList<Db.Post>();
			for (Db.Post p : Shapes.newestFirst(db.posts))
				if (p.activityId.equals(String.valueOf(e.id)) && p.parentId == null)
					l.add(p);
			return ok("查询成功", "interactionList", Shapes.pager(q, l, p -> post(s, p)));
		});

		s.route("activity/interactionAdd.action", q -> ok("发表成功", "retdata", post(s, add(q, String.valueOf(event(q).id), null))));

		// oldest first
		s.route("activity/replyList.action", q -> {
			List<Db.Post> l = new ArrayList<Db.Post>();
			for (Db.Post p : db.posts)
				if (q.p("interactionId").equals(p.parentId))
					l.add(p);
			return ok("查询成功", "retdata", Shapes.pager(l, 1, 0, p -> post(s, p)));
		});

		s.route("activity/replyAdd.action", q -> {
			Db.Post parent = null;
			for (Db.Post p : db.posts)
				parent = p.id.equals(q.p("interactionId")) ? p : parent;
			if (parent == null)
				throw fail("该话题不存在");
			add(q, parent.activityId, parent.id);
			return ok("回复成功");
		});

		// participants by number of photos
		s.route("activity/rank.action", q -> {
			Db.Event e = event(q);
			Map<String, Integer> count = authors(photos(db, e, q.uid()));
			List<String> uids = new ArrayList<String>(count.keySet());
			uids.sort(Comparator.comparingInt(u -> -count.get(u)));
			StringBuilder b = new StringBuilder("<ol>");
			for (String u : uids)
				b.append("<li>").append(esc(Shapes.name(s, u))).append("：").append(count.get(u)).append(" 张照片</li>");
			return html(e.name + " 排行榜", b.append("</ol>").toString());
		});

		s.route("activity/notice.action", q -> {
			Db.Event e = event(q);
			return html(e.name + " 公告", "<p>活动时间：" + esc(e.startDate) + " 至 " + esc(e.finishDate) + "</p><p>活动地点："
					+ esc(e.address) + "</p><p>" + esc(e.rule) + "</p><p>上传照片时请加上标签 " + esc(e.tag) + "</p>");
		});

		// the photo flash-sale page: the user's photos in the event
		s.route("seckill/view.action", q -> {
			Db.Event e = event(q);
			Db.User u = db.userByPhone(q.p("userName"));
			int n = 0;
			for (Db.Photo p : photos(db, e, q.uid()))
				n += u != null && p.authorId.equals(u.id) ? 1 : 0;
			return html("照片秒拍", "<p>" + esc(e.name) + "</p><p>" + esc(u == null ? q.p("userName") : u.nickname) + " 已上传 " + n
					+ " 张照片</p>" + (n == 0 ? "<p>请先上传照片参加活动</p>" : ""));
		});

		s.route("activity/rule.action", q -> html(event(q).name + " 活动介绍", "<p>" + esc(event(q).rule) + "</p>"));

		s.route("activity/prize.action", q -> {
			StringBuilder b = new StringBuilder("<ul>");
			for (Db.Prize p : event(q).prizes)
				b.append("<li>").append(esc(p.ranking)).append("：").append(esc(p.name)).append(" × ").append(p.num).append("（价值 ")
						.append(p.price).append(" 元）<img src=\"").append(s.img(p.picture)).append("\"></li>");
			return html(event(q).name + " 奖品", b.append("</ul>").toString());
		});

		s.route("activity/bestPic.action", q -> {
			List<Db.Photo> l = photos(db, event(q), q.uid());
			l.sort(Comparator.comparingInt((Db.Photo p) -> -p.praise.size()));
			return html("人气照片", l.isEmpty() ? "<p>还没有照片</p>" : "<p>" + esc(l.get(0).name) + "（" + l.get(0).praise.size() + " 个赞）</p><img src=\""
					+ s.img(l.get(0).file) + "\">");
		});

		s.route("activity/prizedImages.action", q -> {
			StringBuilder b = new StringBuilder("<ul>");
			for (Db.Award a : event(q).awards)
			{
				Db.Photo p = db.photo(a.imgId);
				if (p != null)
					b.append("<li>").append(esc(prize(event(q), a).ranking)).append("：").append(esc(p.name)).append(" — ")
							.append(esc(Shapes.name(s, p.authorId))).append("<img src=\"").append(s.thumb(p.file, 1)).append("\"></li>");
			}
			return html(event(q).name + " 获奖作品", b.append("</ul>").toString());
		});

		s.route("activity/extendInfo.action", q -> html(String.valueOf(event(q).extendName), "<p>" + esc(event(q).extendContent) + "</p>"));
	}

	// ActivityHallModel
	private static JSONObject hallItem(StandInServer s, Req q, Db.Event e, int imageSize)
	{
		List<Db.Photo> l = photos(s.db, e, q.uid());
		List<Db.Photo> mine = new ArrayList<Db.Photo>();
		for (Db.Photo p : l)
			if (p.authorId.equals(q.uid()))
				mine.add(p);
		JSONArray winners = new JSONArray();
		for (Db.Award a : e.awards)
		{
			Db.Photo p = s.db.photo(a.imgId);
			Db.Prize prize = prize(e, a);
			Db.User u = p == null ? null : s.db.user(p.authorId);
			if (u != null)
				winners.put(obj("id", Integer.parseInt(a.id), "activityId", e.id, "activityName", e.name, "imgId", Integer.parseInt(p.id),
						"imgName", p.name, "imgUrl", s.img(p.file), "miniImgUrl", s.thumb(p.file, 1), "authorId", u.id, "nickname", u.nickname,
						"username", u.username, "praiseCount", p.praise.size(), "prizeId", Integer.parseInt(prize.id), "prizeName", prize.name,
						"prizeCategoryName", prize.ranking, "ranking", prize.ranking, "prizeDate", a.prizeDate, "comments", a.comments,
						"score", a.score, "seqNum", String.valueOf(winners.length() + 1), "type", 1, "optId", e.creator, "createTime",
						a.prizeDate, "modifyTime", a.prizeDate));
		}
		JSONArray prizes = new JSONArray();
		for (Db.Prize p : e.prizes)
			prizes.put(obj("activityId", String.valueOf(e.id), "id", p.id, "name", p.name, "picUrl", s.img(p.picture), "num", p.num,
					"price", p.price, "ranking", p.ranking));
		return obj("id", String.valueOf(e.id), "name", e.name, "address", e.address, "category", e.category, "thumbnail",
				s.img(e.thumbnail), "bannerUrl", s.img(e.banner), "startDate", e.startDate, "finishDate", e.finishDate, "state",
				Db.state(e), "flag", e.flag, "rule", e.rule, "imgCount", l.size(), "personCount", authors(l).size(), "bestPicUrl",
				s.url() + "activity/bestPic.action?activityId=" + e.id, "prizedImageUrl",
				e.awards.isEmpty() ? null : "activity/prizedImages.action?activityId=" + e.id, "extendInfo", e.extendName == null ? null
						: obj("activityId", e.id, "name", e.extendName, "content", e.extendContent, "url", "activity/extendInfo.action?activityId="
								+ e.id, "miniImg1", s.img(s.db.placeholder("extend-" + e.id + ".png")), "miniImg2", "", "miniImg3", "",
								"miniImg4", "", "optId", e.creator, "optTime", e.startDate, "modifyTime", e.startDate),
				"imageBriefList", Shapes.array(l.subList(0, Math.min(imageSize, l.size())), p -> Shapes.photoItem(s, p)), "myBriefList",
				Shapes.array(mine.subList(0, Math.min(imageSize, mine.size())), p -> Shapes.photoItem(s, p)), "prizeList", prizes,
				"prizedImageList", winners);
	}

	private static Db.Event event(Req q)
	{
		Db.Event e = q.db.event(q.p("activityId"));
		if (e == null)
			throw fail("活动不存在");
		return e;
	}

	// the event's photos (not forwards) that uid may see, newest first
	private static List<Db.Photo> photos(Db db, Db.Event e, String uid)
	{
		List<Db.Photo> l = new ArrayList<Db.Photo>();
		for (Db.Photo p : Shapes.newestFirst(db.photos))
			if (p.activityId.equals(String.valueOf(e.id)) && p.srcId == null && Shapes.visible(p, uid))
				l.add(p);
		return l;
	}

	// photo count by author
	private static Map<String, Integer> authors(List<Db.Photo> l)
	{
		Map<String, Integer> m = new LinkedHashMap<String, Integer>();
		for (Db.Photo p : l)
			m.merge(p.authorId, 1, Integer::sum);
		return m;
	}

	private static Db.Prize prize(Db.Event e, Db.Award a)
	{
		for (Db.Prize p : e.prizes)
			if (p.id.equals(a.prizeId))
				return p;
		throw fail("奖项不存在");
	}

	private static Db.Post add(Req q, String activityId, String parentId)
	{
		if (q.p("comments").trim().length() == 0)
			throw fail("请输入内容");
		Db.Post p = new Db.Post();
		p.id = q.db.nextId();
		p.activityId = activityId;
		p.parentId = parentId;
		p.uid = q.me().id;
		p.comments = q.p("comments");
		p.commentDate = Db.now();
		q.db.posts.add(p);
		return p;
	}

	private static JSONObject post(StandInServer s, Db.Post p)
	{
		int replies = 0;
		for (Db.Post r : s.db.posts)
			replies += p.id.equals(r.parentId) ? 1 : 0;
		return obj("id", p.id, "activityId", p.activityId, "uid", p.uid, "nickname", Shapes.name(s, p.uid), "avatar",
				Shapes.avatar(s, p.uid), "comments", p.comments, "commentDate", p.commentDate, "replyCount", String.valueOf(replies));
	}

	private static String page(StandInServer s, String name, Db.Event e)
	{
		return s.url() + "activity/" + name + ".action?activityId=" + e.id;
	}

	private static String absolute(StandInServer s, String url)
	{
		return url.length() == 0 || url.startsWith("http") ? url : s.url() + url;
	}
}
