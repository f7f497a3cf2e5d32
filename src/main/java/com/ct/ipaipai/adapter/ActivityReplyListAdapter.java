package com.ct.ipaipai.adapter;

import android.content.Context;

import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.model.ActivityCommentListModel;
import com.ct.ipaipai.model.CommentListModel;

import java.util.AbstractList;
import java.util.List;

/**
 * 活动互动的回复列表：同ReplyListAdapter，数据为ActivityCommentListModel
 */
public class ActivityReplyListAdapter extends ReplyListAdapter {

	public ActivityReplyListAdapter(Context context) {
		super(context);
	}

	@Override
	public void setData(final List<Object> data, BtnPressedListener lis) {
		// 每条回复按CommentListModel显示
		super.setData(new AbstractList<Object>() {
			@Override
			public Object get(int index) {
				ActivityCommentListModel reply = (ActivityCommentListModel) data.get(index);
				CommentListModel cm = new CommentListModel();
				cm.nickname = reply.nickname;
				cm.createTime = reply.commentDate;
				cm.comment = reply.comments;
				cm.avatar = reply.avatar;
				// 刚发出的回复没有uid，是自己的
				cm.uid = reply.uid == null ? Global.sLoginReturnParam.uid : reply.uid;
				return cm;
			}

			@Override
			public int size() {
				return data.size();
			}
		}, lis);
	}
}
