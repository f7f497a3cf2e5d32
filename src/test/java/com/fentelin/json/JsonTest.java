package com.fentelin.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ct.ipaipai.model.PhotoDetailImageModel;
import com.ct.ipaipai.model.PhotoHallCatModel;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

	@Test
	@SuppressWarnings("unchecked")
	public void fillsModelsAndAnswersNullForBadInput() {
		JSONObject root = Json.newJsonObject("{\"retcode\":\"0\",\"retmsg\":null,"
				+ "\"plaza\":[{\"code\":\"1\",\"name\":\"生活\",\"total\":3,\"imgUrl\":null,\"mDatas\":[]},{\"code\":\"2\"}],"
				+ "\"image\":{\"id\":\"5\",\"commentCount\":\"2\",\"isPraise\":1,\"comments\":[{\"uid\":\"3\"}]}}");
		// The string "0" is read as the integer 0.
		assertEquals(0, Json.getInteger(root, "retcode", 1));
		// A JSON null counts as missing, so the default is returned.
		assertEquals("无", Json.getString(root, "retmsg", "无"));

		ArrayList<PhotoHallCatModel> plaza = (ArrayList<PhotoHallCatModel>) Json
				.getList(root, "plaza", PhotoHallCatModel.class);
		assertEquals(2, plaza.size());
		PhotoHallCatModel category = plaza.get(0);
		assertEquals("1", category.code);
		assertEquals("生活", category.name);
		// The number 3 is stored in a String field as "3".
		assertEquals("3", category.total);
		assertNull(category.imgUrl);
		// Nested lists are not filled. mDatas here is empty, and image.comments below is not
		// empty, yet both stay null.
		assertNull(category.mDatas);
		// An entry with missing keys is still added, with those fields left null.
		assertNull(plaza.get(1).name);

		PhotoDetailImageModel image = (PhotoDetailImageModel) Json.getObject(
				root, "image", PhotoDetailImageModel.class);
		assertEquals("5", image.id);
		// The string "2" is filled into an int field, and the number 1 likewise.
		assertEquals(2, image.commentCount);
		assertEquals(1, image.isPraise);
		assertNull(image.comments);

		// 格式不对或没有该项
		assertNull(Json.newJsonObject("<html>500</html>"));
		assertNull(Json.newJsonObject(null));
		assertEquals(1, Json.getInteger(null, "retcode", 1));
		assertNull(Json.getString(null, "retmsg", null));
		// A missing list gives an empty list, but a missing object gives null.
		assertTrue(Json.getList(root, "pageRecords", PhotoHallCatModel.class)
				.isEmpty());
		assertNull(Json.getObject(root, "retdata", PhotoDetailImageModel.class));
	}
}
