// Stand-in for the iPaiPai backend, which can't be had: the photo hall and its category lists, the random photo,
// image search, photo detail, praise, forward, delete, edit, upload, share-to-contact counts, the feed and the zone.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

import standin.StandInServer.Req;

import static standin.StandInServer.fail;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;

final class PhotoApi
{
	static void register(final StandInServer s)
	{
		final Db db = s.db;

		// the plaza tiles: each hall category with the count and newest cover of its public photos
		s.route("photo/hall.action", q -> {
			JSONArray plaza = new JSONArray();
			for (Db.Category c : db.plaza)
			{
				List<Db.Photo> l = category(db, c.code);
				plaza.put(obj("code", c.code, "name", c.name, "total", String.valueOf(l.size()), "imgUrl",
						l.isEmpty() ? s.img(db.placeholder("plaza-" + c.code + ".png")) : s.thumb(l.get(0).file, 1), "url",
						"photo/category.action?code=" + c.code));
			}
			return ok("查询成功", "plaza", plaza);
		});
		s.route("photo/category.action", q -> ok("查询成功", "retdata",
				Shapes.pager(q, category(db, q.p("code")), p -> Shapes.photoItem(s, p))));

		s.route("photo/random.action", q -> {
			List<Db.Photo> l = category(db, null);
			if (l.isEmpty())
				throw fail("还没有照片");
			Db.Photo p = l.get(new Random().nextInt(l.size()));
			return ok("查询成功", "retdata", obj("id", p.id, "url", s.img(p.file)));
		});

		s.route("search/images.action", q -> {
			List<Db.Photo> l = new ArrayList<Db.Photo>();
			for (Db.Photo p : category(db, null))
				if (p.name.contains(q.p("imgName")) && (q.p("activityId").length() == 0 || p.activityId.equals(q.p("activityId"))))
					l.add(p);
			return ok("查询成功", "retdata", Shapes.pager(l, q.i("page", 1), q.i("pageSize", 0), p -> Shapes.feedItem(s, q.uid(), p)));
		});

		s.route("photo/detail.action", q -> {
			Db.Photo p = photo(q, "id");
			Db.User author = db.user(p.authorId);
			List<Db.Comment> cs = Shapes.comments(s, p.id);
			JSONArray experts = new JSONArray();
			for (Db.Comment c : db.comments)
				if (c.linkId.equals(p.id) && c.expert)
					experts.put(Shapes.comment(s, c));
			return ok("查询成功", "image", obj("id", p.id, "authorId", p.authorId, "authorName", author.nickname, "avatar",
					Shapes.avatar(s, p.authorId), "imgUrl", s.img(p.file), "miniImgUrl1", s.thumb(p.file, 1), "miniImgUrl2",
					s.thumb(p.file, 2), "name", p.name, "desc", p.desc, "address", p.address, "category", p.category, "state", p.state,
					"viewTimes", String.valueOf(p.viewTimes), "uploadDate", p.uploadDate, "isOpen", String.valueOf(p.isOpen), "lat",
					p.lat, "lon", p.lon, "recommandTimes", String.valueOf(p.recommandTimes), "model", p.model, "srcId", p.srcId,
					"srcAuthorId", p.srcAuthorId, "srcAuthorName", p.srcAuthorId == null ? null : Shapes.name(s, p.srcAuthorId),
					"srcAvatar", p.srcAuthorId == null ? null : Shapes.avatar(s, p.srcAuthorId), "srcUploadDate", p.srcUploadDate,
					"commentCount", cs.size(), "praiseCount", p.praise.size(), "isPraise", p.praise.contains(q.uid()) ? 1 : 0,
					"isFollow", db.follows(q.uid(), p.authorId) ? 1 : 0, "isFollowed", db.follows(p.authorId, q.uid()) ? "1" : "0"),
					"commentList", Shapes.array(cs.subList(0, Math.min(3, cs.size())), c -> Shapes.comment(s, c)),
					"expertCommentList", experts);
		});

		s.route("photo/praise.action", q -> {
			Db.User me = q.me();
			Db.Photo p = photo(q, "imageId");
			if (!p.praise.add(me.id))
				throw fail("您已经赞过这张照片了");
			return ok("赞成功");
		});

		// a copy owned by me, pointing at the original photo
		s.route("photo/forward.action", q -> {
			Db.User me = q.me();
			Db.Photo src = photo(q, "imageId");
			Db.Photo p = new Db.Photo();
			p.id = db.nextId();
			p.authorId = me.id;
			p.name = src.name;
			p.desc = src.desc;
			p.address = src.address;
			p.category = src.category;
			p.model = src.model;
			p.lat = src.lat;
			p.lon = src.lon;
			p.width = src.width;
			p.height = src.height;
			p.file = src.file;
			p.uploadDate = Db.now();
			p.srcId = src.srcId != null ? src.srcId : src.id;
			p.srcAuthorId = src.srcId != null ? src.srcAuthorId : src.authorId;
			p.srcUploadDate = src.srcId != null ? src.srcUploadDate : src.uploadDate;
			db.photos.add(p);
			return ok("转发成功");
		});

		s.route("photo/delete.action", q -> {
			Db.Photo p = mine(q, "imageId", "只能删除自己的照片");
			db.photos.remove(p);
			db.comments.removeIf(c -> c.linkId.equals(p.id));
			return ok("删除成功");
		});

		s.route("photo/update.action", q -> {
			Db.Photo p = mine(q, "imageId", "只能修改自己的照片");
			p.name = q.p("name");
			p.desc = q.p("desc");
			p.address = q.p("address");
			return ok("修改成功");
		});

		// the three upload forms (share / join an event, into a story, batch into an album): metadata in the query
		s.route("photo/upload.action", q -> {
			Db.User me = q.me();
			if (q.file == null || q.file.length == 0)
				throw fail("没有收到照片");
			Db.Story story = db.story(q.p("storyId"));
			Db.Photo p = new Db.Photo();
			p.id = db.nextId();
			p.authorId = me.id;
			p.name = q.p("name");
			p.desc = q.p("desc");
			p.address = q.p("address");
			p.category = q.p("categoryId");
			p.isOpen = story != null ? Integer.parseInt(story.isOpen) : q.p("categoryId").equals("-1") ? 0 : q.i("isOpen", 1);
			p.shared = !q.p("isShare").equals("0");
			p.activityId = q.p("activityId");
			p.storyId = story != null ? story.id : "";
			p.model = q.p("model");
			p.lat = q.p("lat");
			p.lon = q.p("lon");
			p.width = q.p("width");
			p.height = q.p("height");
			p.uploadDate = Db.now();
			p.file = "p" + p.id + extension(q.file);
			db.files.put(p.file, q.file);
			db.photos.add(p);
			for (String w : new String[] { q.p("shareSina").equals("1") ? "1" : null, q.p("shareQQ").equals("1") ? "2" : null })
				if (w != null)
					WeiboApi.send(db, me, w, p.desc.length() > 0 ? p.desc : p.name, p.id);
			return ok("上传成功", "imgUrl", s.img(p.file), "content", p.id);
		});

		// SMS recommendations sent by the client: counted on the photo, or recorded for the event invite
		s.route("photo/shareToContact.action", q -> {
			Db.Share sh = new Db.Share();
			sh.uid = q.me().id;
			sh.imgId = q.p("imgId");
			sh.activityId = q.p("activityId");
			sh.count = q.i("count", 0);
			sh.time = Db.now();
			db.shares.add(sh);
			Db.Photo p = db.photo(sh.imgId);
			if (p != null)
				p.recommandTimes += sh.count;
			return ok("推荐成功");
		});

		// photos by the people I follow, and mine
		s.route("photo/dynamic.action", q -> {
			Db.User me = q.me();
			List<Db.Photo> l = new ArrayList<Db.Photo>();
			for (Db.Photo p : Shapes.newestFirst(db.photos))
				if (inZone(p, p.authorId) && (p.authorId.equals(me.id) || db.follows(me.id, p.authorId)))
					l.add(p);
			return ok("查询成功", "eventPager", Shapes.pager(q, l, p -> Shapes.feedItem(s, me.id, p)));
		});

		s.route("photo/zone.action", q -> {
			List<Db.Photo> l = new ArrayList<Db.Photo>();
			for (Db.Photo p : Shapes.newestFirst(db.photos))
				if (inZone(p, q.p("viewerId")))
					l.add(p);
			return ok("查询成功", "retdata", Shapes.pager(q, l, p -> Shapes.feedItem(s, q.uid(), p)));
		});
	}

	// the photos a user shows in his zone (and in the feed, the plaza, search): shared publicly, forwards included
	static boolean inZone(Db.Photo p, String uid)
	{
		return p.authorId.equals(uid) && p.shared && p.isOpen == 1 && !p.category.equals("-1");
	}

	// the public photos of a plaza category (null: of all), newest first
	static List<Db.Photo> category(Db db, String code)
	{
		List<Db.Photo> l = new ArrayList<Db.Photo>();
		for (Db.Photo p : Shapes.newestFirst(db.photos))
			if (inZone(p, p.authorId) && (code == null || p.category.equals(code)))
				l.add(p);
		return l;
	}

	// the photo named by the parameter, if I may see it
	static Db.Photo photo(Req q, String key)
	{
		Db.Photo p = q.db.photo(q.p(key));
		if (p == null || !Shapes.visible(p, q.uid()))
			throw fail("照片不存在或已被删除");
		return p;
	}

	static Db.Photo mine(Req q, String key, String refusal)
	{
		Db.Photo p = photo(q, key);
		if (!p.authorId.equals(q.me().id))
			throw fail(refusal);
		return p;
	}

	static String extension(byte[] b)
	{
		return b.length > 1 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? ".png" : ".jpg";
	}
}
