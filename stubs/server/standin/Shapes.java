// Stand-in for the iPaiPai backend, which can't be had: the record shapes shared by its answers (pager, photo
// item, feed item, comment, user brief), built from the in-memory state.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Req;

import static standin.StandInServer.obj;

final class Shapes
{
	// { hasPreviousPage, hasNextPage, pageRecords } of page 1.. (a missing or 0 size: everything)
	static <T> JSONObject pager(List<T> all, int page, int size, Function<T, JSONObject> f)
	{
		page = Math.max(1, page);
		size = size <= 0 ? Integer.MAX_VALUE : size;
		long from = (long) (page - 1) * size;
		JSONArray a = new JSONArray();
		for (long i = from; i < Math.min(all.size(), from + size); i++)
			a.put(f.apply(all.get((int) i)));
		return obj("hasPreviousPage", page > 1, "hasNextPage", from + size < all.size(), "pageRecords", a);
	}

	// paged by currentPage / pageSize
	static <T> JSONObject pager(Req q, List<T> all, Function<T, JSONObject> f)
	{
		return pager(all, q.i("currentPage", 1), q.i("pageSize", 0), f);
	}

	static <T> JSONArray array(List<T> all, Function<T, JSONObject> f)
	{
		JSONArray a = new JSONArray();
		for (T t : all)
			a.put(f.apply(t));
		return a;
	}

	static <T> List<T> newestFirst(List<T> l)
	{
		List<T> r = new ArrayList<T>(l);
		Collections.reverse(r);
		return r;
	}

	static String name(StandInServer s, String uid)
	{
		Db.User u = s.db.user(uid);
		return u == null ? "" : u.nickname;
	}

	static String avatar(StandInServer s, String uid)
	{
		Db.User u = s.db.user(uid);
		return u == null || u.avatar == null ? "" : s.img(u.avatar);
	}

	// a photo's public or owner-only visibility
	static boolean visible(Db.Photo p, String uid)
	{
		return p.isOpen == 1 && !p.category.equals("-1") || p.authorId.equals(uid);
	}

	// the photo's comments (not the expert reviews), newest first
	static List<Db.Comment> comments(StandInServer s, String photoId)
	{
		List<Db.Comment> r = new ArrayList<Db.Comment>();
		for (Db.Comment c : newestFirst(s.db.comments))
			if (c.linkId.equals(photoId) && !c.expert)
				r.add(c);
		return r;
	}

	// grid lists: PhotoHallCatDetailModel
	static JSONObject photoItem(StandInServer s, Db.Photo p)
	{
		return obj("id", p.id, "name", p.name, "authorName", name(s, p.authorId), "miniImgUrl1", s.thumb(p.file, 1), "imgUrl",
				s.img(p.file));
	}

	static JSONObject comment(StandInServer s, Db.Comment c)
	{
		return obj("id", c.id, "uid", c.uid, "nickname", name(s, c.uid), "avatar", avatar(s, c.uid), "comment", c.comment, "linkId",
				c.linkId, "createTime", c.createTime);
	}

	static JSONObject userBrief(StandInServer s, Db.User u)
	{
		return obj("id", u.id, "nickname", u.nickname, "avatar", avatar(s, u.id), "signature", u.signature, "gender", u.gender);
	}

	// the feed's photo record (dynamic, zone, story photos, image search), as seen by uid
	static JSONObject feedItem(StandInServer s, String uid, Db.Photo p)
	{
		List<Db.Comment> cs = comments(s, p.id);
		return obj("id", p.id, "authorId", p.authorId, "authorName", name(s, p.authorId), "avatar", avatar(s, p.authorId),
				"name", p.name, "desc", p.desc, "uploadDate", p.uploadDate, "model", p.model, "category", p.category, "miniImgUrl1",
				s.thumb(p.file, 1), "imgUrl", s.img(p.file), "commentCount", cs.size(), "praiseCount", p.praise.size(), "isPraise",
				p.praise.contains(uid) ? 1 : 0, "lat", p.lat, "lon", p.lon, "address", p.address, "isFollowed",
				s.db.follows(p.authorId, uid) ? "1" : "0", "srcId", p.srcId, "srcAuthorId", p.srcAuthorId, "srcAuthorName",
				p.srcAuthorId == null ? null : name(s, p.srcAuthorId), "srcAvatar", p.srcAuthorId == null ? null : avatar(s, p.srcAuthorId),
				"srcUploadDate", p.srcUploadDate, "commentList", array(cs.subList(0, Math.min(3, cs.size())), c -> comment(s, c)));
	}
}
