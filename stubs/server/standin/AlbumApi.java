// Stand-in for the iPaiPai backend, which can't be had: the cloud album (albums by category, the event album, the
// story album and their photos), the private album's password, and stories (list, Xinhua list, photos, add, edit,
// delete).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Req;

import static standin.StandInServer.fail;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;

final class AlbumApi
{
	static void register(final StandInServer s)
	{
		final Db db = s.db;

		// isOpen: 1 a public category, 0 the private album (the owner only), -1 the event album, -2 the story album
		s.route("album/list.action", q -> {
			String viewer = q.p("viewerId");
			boolean self = viewer.equals(q.uid());
			JSONArray a = new JSONArray();
			for (Db.Category c : db.categories)
				if (self || !c.code.equals("-1"))
				{
					List<Db.Photo> l = album(q, viewer, c.code);
					a.put(obj("name", c.name, "categoryId", c.code, "isOpen", c.code.equals("-1") ? 0 : 1, "total", l.size(), "img",
							cover(s, l, "album-" + c.code + ".png")));
				}
			List<Db.Event> events = joined(db, viewer);
			a.put(obj("name", "活动相册", "categoryId", "0", "isOpen", -1, "total", events.size(), "img",
					s.img(events.isEmpty() ? db.placeholder("album-events.png") : events.get(0).banner)));
			List<Db.Story> stories = stories(q, viewer);
			a.put(obj("name", "故事相册", "categoryId", "0", "isOpen", -2, "total", stories.size(), "img",
					stories.isEmpty() ? s.img(db.placeholder("album-stories.png")) : thumbnail(s, stories.get(0))));
			return ok("查询成功", "retdata", a);
		});

		s.route("album/photos.action", q -> {
			String viewer = q.p("viewerId");
			if (q.p("isOpen").equals("-1"))
				return ok("查询成功", "retdata", Shapes.pager(q, joined(db, viewer), e -> obj("id", String.valueOf(e.id), "name", e.name,
						"address", e.name, "bannerUrl", s.img(e.banner))));
			if (q.p("isOpen").equals("-2"))
				return ok("查询成功", "retdata", Shapes.pager(q, stories(q, viewer), st -> story(s, st)));
			if (q.p("categoryId").equals("-1") && !viewer.equals(q.uid()))
				throw fail("这是TA的私密相册");
			return ok("查询成功", "retdata", Shapes.pager(q, album(q, viewer, q.p("categoryId")), p -> Shapes.photoItem(s, p)));
		});

		s.route("album/activityPhotos.action", q -> {
			List<Db.Photo> l = new ArrayList<Db.Photo>();
			for (Db.Photo p : Shapes.newestFirst(db.photos))
				if (p.authorId.equals(q.p("viewerId")) && p.activityId.equals(q.p("activityId")) && p.srcId == null && Shapes.visible(p, q.uid()))
					l.add(p);
			return ok("查询成功", "retdata", Shapes.pager(q, l, p -> Shapes.photoItem(s, p)));
		});

		// password: the MD5 of the new private-album password
		s.route("album/changeSecret.action", q -> {
			q.me().secretPassword = q.p("password");
			return ok("私密相册密码设置成功");
		});

		// no SMS here: the password is cleared (retmsg, which the client keeps as the password, is empty), so the
		// client asks for a new one
		s.route("album/findSecret.action", q -> {
			q.me().secretPassword = null;
			return ok("");
		});

		s.route("story/list.action", q -> {
			List<Db.Story> l = new ArrayList<Db.Story>();
			for (Db.Story st : Shapes.newestFirst(db.stories))
				if (st.isOpen.equals("1"))
					l.add(st);
			return ok("查询成功", "retdata", Shapes.pager(q, l, st -> story(s, st)));
		});

		// the Xinhua tile's stories: the public stories of the category 新华
		s.route("story/xinhuaList.action", q -> {
			List<Db.Story> l = new ArrayList<Db.Story>();
			for (Db.Story st : Shapes.newestFirst(db.stories))
				if (st.isOpen.equals("1") && st.category.equals("新华"))
					l.add(st);
			return ok("查询成功", "retdata", Shapes.pager(q, l, st -> story(s, st)));
		});

		// in upload order
		s.route("story/photos.action", q -> {
			Db.Story st = db.story(q.p("storyId"));
			if (st == null || st.isOpen.equals("0") && !st.userId.equals(q.uid()))
				throw fail("故事不存在或已被删除");
			return ok("查询成功", "retdata", Shapes.pager(q, photos(db, st), p -> Shapes.feedItem(s, q.uid(), p)));
		});

		s.route("story/add.action", q -> {
			Db.User me = q.me();
			if (q.p("photoStory.name").trim().length() == 0)
				throw fail("请输入故事名称");
			Db.Story st = new Db.Story();
			st.id = db.nextId();
			st.userId = me.id;
			st.name = q.p("photoStory.name");
			st.comments = q.p("photoStory.comments");
			st.category = q.p("photoStory.category");
			st.isOpen = q.p("photoStory.isOpen").equals("0") ? "0" : "1";
			st.createTime = Db.now();
			db.stories.add(st);
			return ok("故事创建成功", "retdata", story(s, st));
		});

		s.route("story/update.action", q -> {
			Db.Story st = mine(q);
			st.name = q.p("name");
			st.comments = q.p("comments");
			st.category = q.p("category");
			return ok("故事修改成功");
		});

		// with the photos uploaded into it
		s.route("story/delete.action", q -> {
			Db.Story st = mine(q);
			for (Db.Photo p : photos(db, st))
			{
				db.photos.remove(p);
				db.comments.removeIf(c -> c.linkId.equals(p.id));
			}
			db.stories.remove(st);
			return ok("故事已删除");
		});
	}

	// the viewer's own photos (not forwards) of a category, as I may see them, newest first
	private static List<Db.Photo> album(Req q, String viewer, String category)
	{
		List<Db.Photo> l = new ArrayList<Db.Photo>();
		for (Db.Photo p : Shapes.newestFirst(q.db.photos))
			if (p.authorId.equals(viewer) && p.category.equals(category) && p.srcId == null && Shapes.visible(p, q.uid()))
				l.add(p);
		return l;
	}

	// the events the user has photos in, latest joined first
	private static List<Db.Event> joined(Db db, String uid)
	{
		List<Db.Event> l = new ArrayList<Db.Event>();
		for (Db.Photo p : Shapes.newestFirst(db.photos))
		{
			Db.Event e = db.event(p.activityId);
			if (e != null && p.authorId.equals(uid) && p.srcId == null && !l.contains(e))
				l.add(e);
		}
		return l;
	}

	// the user's stories, the private ones for the owner only
	private static List<Db.Story> stories(Req q, String uid)
	{
		List<Db.Story> l = new ArrayList<Db.Story>();
		for (Db.Story st : Shapes.newestFirst(q.db.stories))
			if (st.userId.equals(uid) && (st.isOpen.equals("1") || uid.equals(q.uid())))
				l.add(st);
		return l;
	}

	private static List<Db.Photo> photos(Db db, Db.Story st)
	{
		List<Db.Photo> l = new ArrayList<Db.Photo>();
		for (Db.Photo p : db.photos)
			if (p.storyId.equals(st.id))
				l.add(p);
		return l;
	}

	private static Db.Story mine(Req q)
	{
		Db.Story st = q.db.story(q.p("storyId"));
		if (st == null || !st.userId.equals(q.me().id))
			throw fail("只能修改自己的故事");
		return st;
	}

	private static String cover(StandInServer s, List<Db.Photo> l, String placeholder)
	{
		return l.isEmpty() ? s.img(s.db.placeholder(placeholder)) : s.thumb(l.get(0).file, 1);
	}

	// the newest photo of the story, or a placeholder
	private static String thumbnail(StandInServer s, Db.Story st)
	{
		List<Db.Photo> l = Shapes.newestFirst(photos(s.db, st));
		return cover(s, l, "story.png");
	}

	private static JSONObject story(StandInServer s, Db.Story st)
	{
		int comments = 0;
		for (Db.Photo p : photos(s.db, st))
			comments += Shapes.comments(s, p.id).size();
		return obj("id", st.id, "userId", st.userId, "name", st.name, "comments", st.comments, "category", st.category, "isOpen",
				st.isOpen, "thumbnail", thumbnail(s, st), "commentCount", String.valueOf(comments));
	}
}
