// Stand-in for the iPaiPai backend, which can't be had: private messages (conversations, chat, send, delete) and
// the notifications derived from comments: others' comments on my photos and mentions of me (@nickname).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Req;

import static standin.StandInServer.fail;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;
import static standin.StandInServer.put;

final class MessageApi
{
	static void register(final StandInServer s)
	{
		final Db db = s.db;

		// my conversations, latest first, with the latest message and the count of unread incoming ones
		s.route("message/recent.action", q -> {
			Db.User me = q.me();
			Map<String, List<Db.Message>> chats = new LinkedHashMap<String, List<Db.Message>>();
			for (Db.Message m : Shapes.newestFirst(db.messages))
				if (mine(m, me))
					chats.computeIfAbsent(other(m, me), k -> new ArrayList<Db.Message>()).add(m);
			JSONArray a = new JSONArray();
			for (Map.Entry<String, List<Db.Message>> c : chats.entrySet())
			{
				int unread = 0;
				for (Db.Message m : c.getValue())
					unread += m.recipient.equals(me.id) && !m.read ? 1 : 0;
				a.put(obj("id", c.getKey(), "nickname", Shapes.name(s, c.getKey()), "avatar", Shapes.avatar(s, c.getKey()), "unReadCount",
						unread, "message", c.getValue().get(0).message, "sendTime", c.getValue().get(0).sendTime));
			}
			return ok("查询成功", "retdata", a);
		});

		// newest first; the incoming ones become read
		s.route("message/chat.action", q -> {
			Db.User me = q.me();
			List<Db.Message> l = new ArrayList<Db.Message>();
			for (Db.Message m : Shapes.newestFirst(db.messages))
				if (mine(m, me) && other(m, me).equals(q.p("otherUid")))
				{
					l.add(m);
					m.read |= m.recipient.equals(me.id);
				}
			return ok("查询成功", "retdata", Shapes.pager(q, l, m -> obj("id", m.id, "sender", m.sender, "avatar", Shapes.avatar(s, m.sender),
					"message", m.message, "sendTime", m.sendTime)));
		});

		// recipient: one uid, or a list "12,34," (invitations)
		s.route("message/send.action", q -> {
			Db.User me = q.me();
			if (q.p("message").trim().length() == 0)
				throw fail("请输入私信内容");
			List<Db.User> to = new ArrayList<Db.User>();
			for (String id : q.p("recipient").split(","))
				if (db.user(id.trim()) != null)
					to.add(db.user(id.trim()));
			if (to.isEmpty())
				throw fail("收信人不存在");
			for (Db.User u : to)
			{
				Db.Message m = new Db.Message();
				m.id = db.nextId();
				m.sender = me.id;
				m.recipient = u.id;
				m.message = q.p("message");
				m.sendTime = Db.now();
				db.messages.add(m);
			}
			return ok("发送成功");
		});

		s.route("message/deleteChat.action", q -> {
			deleteChat(q, q.me());
			return ok("聊天记录已删除");
		});

		// otherUid: a conversation partner (conversation list), or an image id (comment and @me lists)
		s.route("message/delete.action", q -> {
			Db.User me = q.me();
			deleteChat(q, me);
			for (Db.Comment c : db.comments)
				if (c.linkId.equals(q.p("otherUid")) && (commentOnMine(s, c, me) || mentions(c, me)))
					c.hiddenFor.add(me.id);
			return ok("删除成功");
		});

		// both lists: newest first, and seen from now on
		s.route("message/comments.action", q -> {
			Db.User me = q.me();
			List<Db.Comment> l = new ArrayList<Db.Comment>();
			for (Db.Comment c : Shapes.newestFirst(db.comments))
				if (commentOnMine(s, c, me))
				{
					l.add(c);
					c.seenBy.add(me.id);
				}
			return ok("查询成功", "retdata", Shapes.pager(q, l, c -> notice(s, c)));
		});

		s.route("message/atMe.action", q -> {
			Db.User me = q.me();
			List<Db.Comment> l = new ArrayList<Db.Comment>();
			for (Db.Comment c : Shapes.newestFirst(db.comments))
				if (mentions(c, me))
				{
					l.add(c);
					c.atSeenBy.add(me.id);
				}
			return ok("查询成功", "retdata", Shapes.pager(q, l, c -> notice(s, c)));
		});
	}

	// another's comment on one of my photos
	static boolean commentOnMine(StandInServer s, Db.Comment c, Db.User me)
	{
		Db.Photo p = s.db.photo(c.linkId);
		return p != null && p.authorId.equals(me.id) && !c.uid.equals(me.id) && !c.expert && !c.hiddenFor.contains(me.id);
	}

	// another's comment that mentions me (@nickname)
	static boolean mentions(Db.Comment c, Db.User me)
	{
		return me.nickname.length() > 0 && c.comment.contains("@" + me.nickname) && !c.uid.equals(me.id) && !c.hiddenFor.contains(me.id);
	}

	private static boolean mine(Db.Message m, Db.User me)
	{
		return m.sender.equals(me.id) && !m.delBySender || m.recipient.equals(me.id) && !m.delByRecipient;
	}

	private static String other(Db.Message m, Db.User me)
	{
		return m.sender.equals(me.id) ? m.recipient : m.sender;
	}

	private static void deleteChat(Req q, Db.User me)
	{
		for (Db.Message m : q.db.messages)
		{
			m.delBySender |= m.sender.equals(me.id) && m.recipient.equals(q.p("otherUid"));
			m.delByRecipient |= m.recipient.equals(me.id) && m.sender.equals(q.p("otherUid"));
		}
	}

	// a comment notification: the commented photo's thumbnail as the row icon
	private static JSONObject notice(StandInServer s, Db.Comment c)
	{
		Db.Photo p = s.db.photo(c.linkId);
		return put(Shapes.comment(s, c), "imgUrl", p == null ? "" : s.thumb(p.file, 1));
	}
}
