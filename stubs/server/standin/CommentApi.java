// Stand-in for the iPaiPai backend, which can't be had: photo comments (add, reply, list, replies, delete). A
// comment on another's photo and an @nickname in its text become the notifications of MessageApi.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;
import static standin.StandInServer.put;

final class CommentApi
{
	static void register(final StandInServer s)
	{
		final Db db = s.db;

		// linkId = the image id; parentId = the comment replied to (ReplyActivity)
		s.route("comment/add.action", q -> {
			Db.User me = q.me();
			Db.Photo p = PhotoApi.photo(q, "linkId");
			if (q.p("comments").trim().length() == 0)
				throw fail("请输入评论内容");
			Db.Comment c = new Db.Comment();
			c.id = db.nextId();
			c.linkId = p.id;
			c.uid = me.id;
			c.comment = q.p("comments");
			c.createTime = Db.now();
			c.parentId = q.p("parentId").length() > 0 ? q.p("parentId") : null;
			db.comments.add(c);
			return ok("评论成功", "retdata", Shapes.comment(s, c));
		});

		// newest first; the key is retData
		s.route("comment/list.action", q -> {
			Db.Photo p = PhotoApi.photo(q, "linkId");
			return ok("查询成功", "retData", Shapes.pager(Shapes.comments(s, p.id), q.i("cp", 1), q.i("ps", 0), c -> listItem(s, p, c)));
		});

		// oldest first
		s.route("comment/replies.action", q -> {
			Db.Comment parent = db.comment(q.p("commentId"));
			if (parent == null)
				throw fail("评论不存在或已被删除");
			List<Db.Comment> l = new ArrayList<Db.Comment>();
			for (Db.Comment c : db.comments)
				if (parent.id.equals(c.parentId))
					l.add(c);
			Db.Photo p = db.photo(parent.linkId);
			return ok("查询成功", "retdata", Shapes.pager(q, l, c -> listItem(s, p, c)));
		});

		// by the comment's author or the photo's author
		s.route("comment/delete.action", q -> {
			Db.User me = q.me();
			Db.Comment c = db.comment(q.p("commentId"));
			if (c == null)
				throw fail("评论不存在或已被删除");
			Db.Photo p = db.photo(c.linkId);
			if (!c.uid.equals(me.id) && (p == null || !p.authorId.equals(me.id)))
				throw fail("只能删除自己的评论或自己照片的评论");
			db.comments.remove(c);
			return ok("删除成功");
		});
	}

	// CommentListModel
	private static JSONObject listItem(StandInServer s, Db.Photo p, Db.Comment c)
	{
		int replies = 0;
		for (Db.Comment r : s.db.comments)
			replies += c.id.equals(r.parentId) ? 1 : 0;
		return put(Shapes.comment(s, c), "replyCount", String.valueOf(replies), "authorId", p == null ? "" : p.authorId);
	}
}
