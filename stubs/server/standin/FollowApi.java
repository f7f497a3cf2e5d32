// Stand-in for the iPaiPai backend, which can't be had: follow and unfollow, the fans and follow lists, and the
// search for users by nickname.
package standin;

import java.util.ArrayList;
import java.util.List;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

final class FollowApi
{
	static void register(final StandInServer s)
	{
		final Db db = s.db;

		s.route("follow/add.action", q -> {
			Db.User me = q.me();
			Db.User u = db.user(q.p("followId"));
			if (u == null || u == me)
				throw fail("不能关注该用户");
			if (db.follows(me.id, u.id))
				throw fail("您已经关注了TA");
			db.follows.add(new Db.Follow(me.id, u.id));
			return ok("关注成功");
		});

		s.route("follow/cancel.action", q -> {
			Db.User me = q.me();
			if (!db.follows.removeIf(f -> f.follower.equals(me.id) && f.followee.equals(q.p("followId"))))
				throw fail("您还没有关注TA");
			return ok("已取消关注");
		});

		// the users who follow viewId / whom viewId follows, newest first
		s.route("follow/fans.action", q -> ok("查询成功", "followerPager", Shapes.pager(q, people(db, q.p("viewId"), true), u -> Shapes.userBrief(s, u))));
		s.route("follow/follows.action", q -> ok("查询成功", "followerPager", Shapes.pager(q, people(db, q.p("viewId"), false), u -> Shapes.userBrief(s, u))));

		// by nickname, optionally among the participants (photo authors) of an event
		s.route("search/friends.action", q -> {
			List<Db.User> l = new ArrayList<Db.User>();
			for (Db.User u : db.users)
			{
				boolean joined = q.p("activityId").length() == 0;
				for (Db.Photo p : db.photos)
					joined |= p.authorId.equals(u.id) && p.activityId.equals(q.p("activityId"));
				if (u.nickname.length() > 0 && u.nickname.contains(q.p("nickname")) && joined)
					l.add(u);
			}
			return ok("查询成功", "retdata", Shapes.pager(l, q.i("page", 1), q.i("pageSize", 0), u -> Shapes.userBrief(s, u)));
		});
	}

	private static List<Db.User> people(Db db, String uid, boolean fans)
	{
		List<Db.User> l = new ArrayList<Db.User>();
		for (Db.Follow f : Shapes.newestFirst(db.follows))
			if ((fans ? f.followee : f.follower).equals(uid))
				l.add(db.user(fans ? f.follower : f.followee));
		return l;
	}
}
