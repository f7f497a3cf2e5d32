// Stand-in for the iPaiPai backend, which can't be had: Weibo (Sina = 1, QQ = 2). Binding is a small page that
// marks the account bound and leads to weibo/bindResult.action (which CommonBrowserActivity watches for); sends
// can't reach a real Weibo, so they are recorded.
package standin;

import static standin.StandInServer.esc;
import static standin.StandInServer.fail;
import static standin.StandInServer.html;
import static standin.StandInServer.ok;

final class WeiboApi
{
	static void register(final StandInServer s)
	{
		final Db db = s.db;

		s.route("weibo/bind.action", q -> {
			String w = q.p("fromWhere");
			boolean done = q.user != null && (w.equals("1") || w.equals("2"));
			if (done)
				bind(q.user, w, q.user.nickname);
			String result = "weibo/bindResult.action?fromWhere=" + esc(w) + "&amp;result=" + (done ? 1 : 0);
			return "<html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url=" + s.url() + result
					+ "\"><title>绑定微博</title></head><body><a href=\"" + s.url() + result + "\">" + (done ? "绑定成功" : "绑定失败")
					+ "</a></body></html>";
		});
		s.route("weibo/bindResult.action", q -> html(q.p("result").equals("1") ? "绑定成功" : "绑定失败", ""));

		s.route("weibo/unbind.action", q -> {
			bind(q.me(), q.p("fromWhere"), null);
			return ok("已解除绑定");
		});

		// fromWhere 1 Sina, 2 QQ, 3 both
		s.route("weibo/send.action", q -> {
			Db.User me = q.me();
			String w = q.p("fromWhere");
			if ((w.equals("1") || w.equals("3")) && me.bindSina == 0 || (w.equals("2") || w.equals("3")) && me.bindQQ == 0)
				throw fail("请先绑定微博");
			if (!w.equals("1") && !w.equals("2") && !w.equals("3"))
				throw fail("请选择要分享到的微博");
			for (String t : w.equals("3") ? new String[] { "1", "2" } : new String[] { w })
				send(db, me, t, q.p("comments"), q.p("imgId"));
			return ok("分享成功");
		});
	}

	// bound with the given weibo nickname, or unbound when it is null
	private static void bind(Db.User u, String fromWhere, String nickname)
	{
		if (fromWhere.equals("1"))
		{
			u.bindSina = nickname == null ? 0 : 1;
			u.sinaNickName = nickname;
		}
		else if (fromWhere.equals("2"))
		{
			u.bindQQ = nickname == null ? 0 : 1;
			u.qqNickName = nickname;
		}
	}

	// a share to Sina (1) or QQ (2) weibo: recorded
	static void send(Db db, Db.User me, String fromWhere, String comments, String imgId)
	{
		Db.WeiboSend w = new Db.WeiboSend();
		w.uid = me.id;
		w.fromWhere = fromWhere;
		w.comments = comments;
		w.imgId = imgId;
		w.time = Db.now();
		db.weiboSends.add(w);
	}
}
