/*
 * Lets the user edit their own portrait, gender and nickname. onActivityCreated fills the fields
 * from locally stored data, then starts ProfileLoadTask. That task fetches the server profile in
 * the background and stores it in the wine_settings preferences, the tag table and the my_portrait
 * cache file. It then fills in only the fields the user has not touched. Picking a portrait goes
 * through ChoosePicDialog, cropping and onActivityResult. OK validates the nickname and starts
 * ProfileSaveTask, which sends the nickname and gender, uploads a changed portrait and dismisses
 * the dialog on success.
 */
package com.quararex.youni.wine.modules.timeline;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpRequestSender;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.providers.WineTagContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.async.BackgroundTask;
import com.quararex.youni.wine.api.ResultCodeResponse2;
import com.quararex.youni.wine.api.UserRegisterRequest;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.modules.guide.ChoosePicDialog;
import com.quararex.youni.wine.modules.guide.PicCropper;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;
import com.quararex.youni.wine.modules.timeline.utils.StreamUtils;
import com.quararex.youni.wine.modules.timeline.utils.WineNameValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WineUserProfileDialog extends DialogFragment implements View.OnClickListener {
	private ImageView portraitView;
	/**
	 * Set either by a crop result or, if still null, by the load task from the cached file. The
	 * save task uploads it only when portraitChanged is also true.
	 */
	private Bitmap portraitBitmap;
	private CheckedTextView maleCheck, femaleCheck;
	private EditText nameEdit;
	private TextView okButton;
	/**
	 * True only after a crop result arrives, so a portrait that was merely downloaded is not
	 * uploaded back.
	 */
	private boolean portraitChanged;
	private ProfileLoadTask profileTask;
	/**
	 * Set when saving starts and cleared only on a failed save. While it is true, a finishing load
	 * task leaves the fields alone, so fetched values cannot replace what is being saved.
	 */
	private boolean saving = false;

	/**
	 * 标记性别是否手工改变过, 用于 任务 -> 界面更新 阶段, 避免性别设定被无意中更改
	 */
	private boolean genderChanged = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.wine_dialog_user_profile);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		portraitView = (ImageView) getDialog().findViewById(R.id.portrait_iv);
		portraitView.setOnClickListener(this);

		// 男女两个勾选框
		maleCheck = (CheckedTextView) getDialog().findViewById(R.id.male_ctv);
		maleCheck.setOnClickListener(this);
		femaleCheck = (CheckedTextView) getDialog().findViewById(R.id.female_ctv);
		femaleCheck.setOnClickListener(this);

		okButton = (TextView) getDialog().findViewById(R.id.ok_btn);
		okButton.setOnClickListener(this);
		// Stays disabled until the nickname field holds at least one character. setText below also
		// fires the watcher, so a stored nickname enables the button.
		okButton.setEnabled(false);

		// 昵称编辑框
		nameEdit = (EditText) getDialog().findViewById(R.id.name_et);
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					okButton.setEnabled(true);
				} else {
					okButton.setEnabled(false);
				}
			}
		});

		// 从sp和pm中读取资料信息进行显示
		final Bitmap bitmap = PersonInfoManager.loadPhoto(true);
		if (bitmap != null) {
			portraitView.setImageBitmap(bitmap);
		}

		String nickName = PersonInfoManager.getNickName(true);
		nameEdit.setText(nickName);

		// 后台拉取HTTP接口中最新的资料进行显示
		profileTask = new ProfileLoadTask();
		profileTask.execute(new Void[] {});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// 隐藏时取消后台任务
		if (profileTask != null) {
			profileTask.cancel(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, including a cancelled pick or crop.
		if (resultCode != Activity.RESULT_OK)
			return;

		// 0: 选择图片后进入裁剪; 1、2: 裁剪结果
		switch (requestCode) {
		case 0:
			PicCropper.startCrop(this);
			break;
		case 1:
		case 2:
			// The cropped bitmap arrives in the "data" extra. It is shown at once and written as a
			// quality-100 JPEG to the my_portrait cache file, the same file the load task
			// downloads into and the save task records in portrait_path. A failure to open the
			// file is only logged, and the in-memory bitmap is still used.
			portraitBitmap = (Bitmap) data.getParcelableExtra("data");
			portraitView.setImageBitmap(portraitBitmap);
			portraitChanged = true;
			FileOutputStream portraitOut = null;
			try {
				portraitOut = new FileOutputStream(MediaFileUtils.getCacheFile(getActivity(), "my_portrait"));
				portraitBitmap.compress(Bitmap.CompressFormat.JPEG, 100, portraitOut);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (portraitOut != null) {
					try {
						portraitOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.portrait_iv:
			ChoosePicDialog picFragment = new ChoosePicDialog();
			// Passes this dialog to the picker as its target. Request code 0 in onActivityResult
			// then starts the crop.
			picFragment.setTargetFragment(this);
			picFragment.show(getFragmentManager(), ChoosePicDialog.class.getSimpleName());
			break;
		case R.id.male_ctv:
			// Recording a manual choice stops the load task from overwriting gender with the
			// server value.
			genderChanged = true;
			maleCheck.setChecked(true);
			femaleCheck.setChecked(false);
			break;
		case R.id.female_ctv:
			genderChanged = true;
			maleCheck.setChecked(false);
			femaleCheck.setChecked(true);
			break;
		case R.id.ok_btn:
			String nickName = nameEdit.getText().toString();
			// The save task starts only when the validator accepts the nickname; otherwise the
			// click does nothing.
			if (WineNameValidator.validateWineName(getActivity(), nickName)) {
				ProfileSaveTask task = new ProfileSaveTask();
				task.execute(new Void[] {});
			}
			break;
		}
	}

	/**
	 * Runs fetchProfile off the UI thread and applies the result in onPostExecute.
	 * portraitDownloaded and gender are written by the background step and read afterwards.
	 */
	private final class ProfileLoadTask extends BackgroundTask {
		private Context context;
		boolean portraitDownloaded;
		int gender;

		ProfileLoadTask() {
			this.context = getActivity().getApplicationContext();
		}

		@Override
		protected final Object doInBackground(Object... arg0) {
			return fetchProfile();
		}

		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Nothing is applied unless the fetch succeeded and no save is running.
			if ((Boolean) result && !saving) {
				// A portrait the user already picked, with portraitBitmap set, takes priority over
				// the downloaded one.
				if (portraitBitmap == null && portraitDownloaded) {
					portraitBitmap = BitmapFactory.decodeFile(MediaFileUtils.getCacheFile(context,
							"my_portrait").getAbsolutePath());
					portraitView.setImageBitmap(portraitBitmap);
				}

				// 只有原为空时才填入
				if (TextUtils.isEmpty(nameEdit.getText())) {
					nameEdit.setText(PersonInfoManager.getNickName(true));
				}

				// 性别只有未手工修改过时才会更新为服务端查询到的内容
				if (!genderChanged) {
					// Server gender 0 checks male and 1 checks female; any other value leaves both
					// boxes as they are.
					if (gender == 0) {
						maleCheck.setChecked(true);
						femaleCheck.setChecked(false);
					} else if (gender == 1) {
						maleCheck.setChecked(false);
						femaleCheck.setChecked(true);
					}
				}
			}
		}

		/**
		 * Returns true only for HTTP 200 with a resultCode of 0; a missing resultCode counts as
		 * -1. Any exception or other status returns false, and the client's connections are shut
		 * down in every case. On success it saves tags, downloads the portrait, then writes gender
		 * and nickname to wine_settings and to PersonInfoManager.
		 */
		private Boolean fetchProfile() {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(HttpUtils.serverUrl("http://profile.example/user/getProfile.do?"
					+ RequestDispatcher.buildSignedQuery()));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile", AccountUtils.getSelfPhoneNumber()));
			params.add(new BasicNameValuePair("updateTime", "0"));
			try {
				post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse response = client.execute(post);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					String respString = EntityUtils.toString(response.getEntity());
					JSONObject obj = new JSONObject(respString);

					int resultCode = obj.optInt("resultCode", -1);
					if (resultCode == 0) {
						String nickName = obj.optString("nickname");
						String headImgUrl = obj.optString("headImgUrl");
						// A missing sex field reads as 0, which later checks male.
						gender = obj.optInt("sex");
						// Tags are stored before the portrait download. An IOException from the
						// download therefore still leaves them saved, while it skips the
						// preference update and makes the method return false.
						saveTags(obj);

						// 下载最新照片到本地
						portraitDownloaded = downloadPortrait(headImgUrl);

						// 更新SP中的数据
						SharedPreferences pre = context.getSharedPreferences("wine_settings",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pre.edit();
						editor.putInt("gender", gender);
						editor.putString("nick_name", nickName);
						PersonInfoManager.updateNickName(nickName, true);
						if (TextUtils.isEmpty(headImgUrl)) {
							editor.putString("portrait_path", headImgUrl);
						}
						editor.commit();
						return true;
					}
				}
			} catch (JSONException e) {
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			return false;
		}

		/**
		 * Returns false for an empty path without touching the cache file. Otherwise it overwrites
		 * my_portrait with the downloaded bytes and returns true. Any IOException propagates to
		 * fetchProfile.
		 */
		private boolean downloadPortrait(final String portraitPath) throws IOException {
			if (TextUtils.isEmpty(portraitPath)) {
				return false;
			}
			File portraitFile = MediaFileUtils.getCacheFile(context, "my_portrait");
			URL url = new URL(HttpUtils.serverUrl(portraitPath));
			InputStream in = ((HttpURLConnection) url.openConnection()).getInputStream();
			OutputStream out = new FileOutputStream(portraitFile);
			try {
				StreamUtils.copyStream(in, out);
			} finally {
				in.close();
				out.close();
			}
			return true;
		}

		/**
		 * Adds one row per non-empty entry of the tags array, each with type "1" and the current
		 * time. A missing array inserts nothing, while an empty array still calls bulkInsert with
		 * no rows.
		 */
		private void saveTags(JSONObject profile) {
			final JSONArray tags = profile.optJSONArray("tags");
			if (tags != null) {
				final int len = tags.length();
				List<ContentValues> values = new ArrayList<ContentValues>();
				for (int i = 0; i < len; i++) {
					final String tagValue = tags.optString(i);
					if (!TextUtils.isEmpty(tagValue)) {
						ContentValues cv = new ContentValues();
						cv.put("tag", tagValue);
						cv.put("type", "1");
						cv.put("timestamp", System.currentTimeMillis());
						values.add(cv);
					}
				}
				ContentValues[] valueArray = values.toArray(new ContentValues[values.size()]);
				context.getContentResolver().bulkInsert(WineTagContracts.WineTagTable.uri, valueArray);
			}
		}
	}

	/**
	 * Shows a non-cancelable loading dialog and sends the nickname and gender. On success it
	 * stores them locally and uploads the portrait if it changed. The Integer result is 0 for
	 * success, -1 for a failed upload, or the server's non-zero result code.
	 */
	final class ProfileSaveTask extends BackgroundTask {
		Context context;
		LoadingDialog progressDialog;

		ProfileSaveTask() {
			context = getActivity().getApplicationContext();
		}

		@Override
		protected final Object doInBackground(Object... params) {
			saving = true;
			final String nickName = nameEdit.getText().toString();
			// Gender is 0 when male is checked and 1 otherwise, so 1 is sent when neither box is
			// checked.
			final int gender = maleCheck.isChecked() ? 0 : 1;
			UserRegisterRequest userReg = new UserRegisterRequest(nickName, gender);
			ResultCodeResponse2 registerResp = (ResultCodeResponse2) new HttpRequestSender(context, userReg).execute();
			int resultCode = registerResp.resultCode;
			if (resultCode != 0) {
				return Integer.valueOf(resultCode);
			} else {
				// 更新昵称和性别到SP, pm也要更新
				SharedPreferences sharedPrefs = context.getSharedPreferences("wine_settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putInt("gender", gender);
				editor.putString("nick_name", nickName);
				boolean result = editor.commit();
				PersonInfoManager.updateNickName(nickName, true);

				// 只有头像更换过才进行上传, 否则直接操作完成
				if (portraitBitmap != null && portraitChanged) {
					// portrait_path is set to the cache file whatever the upload result, but the
					// returned code still reflects that result.
					result = PersonInfoManager.uploadPhotoSync(context, portraitBitmap);
					// 更新sp里面的头像路径信息
					editor.putString("portrait_path",
							MediaFileUtils.getCacheFile(context, "my_portrait").getAbsolutePath());
					editor.commit();
					if (result) {
						return 0;
					} else {
						return -1;
					}
				} else {
					return 0;
				}
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			int code = ((Integer) result).intValue();
			progressDialog.dismiss();
			if (code == 0) {
				WineUserProfileDialog.this.dismiss();
			} else if (code == 21002) {
				saving = false;
				Toast.makeText(context, R.string.nick_name_repeat, Toast.LENGTH_SHORT).show();
			} else {
				saving = false;
				Toast.makeText(context, R.string.network_exception, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected final void onPreExecute() {
			// show indeterminate progress dialog here
			progressDialog = LoadingDialog.show(getActivity(), null, context.getString(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}
}
