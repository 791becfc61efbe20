/*
 * Collects the user's name, sex, city, company, school and a short message, then sends them either
 * as a friend request to one id or as a card exchange to an id, one phone number or a list of
 * numbers. onCreate prefills the form from the saved profile sections and reads the Intent extras;
 * onClick checks each field in a fixed order, builds a JSON profile and a display text, and picks
 * the send path. The friend-request path makes a blocking call on a worker thread and reports back
 * through ResultHandler, while the exchange paths hand a success callback to FriendRequests. On
 * success, each path uploads a changed nickname, merges the entered values into the stored
 * profile, saves and pushes it if anything changed, and then finishes with a toast.
 */
package com.quararex.youni.wine.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.MyProfileActivity;
import com.quararex.youni.findfriend.FriendRequests;
import com.quararex.youni.findfriend.FriendRequests.RequestTask;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.loc.PhoneLocUtils;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.contact.ContactBackupRestore.BackupException;
import com.quararex.youni.modules.minipage.LocationActivity;
import com.quararex.youni.modules.minipage.MaxLengthTextWatcher;
import com.quararex.youni.modules.minipage.MenuActivity;
import com.quararex.youni.modules.minipage.MiniPageManager;
import com.quararex.youni.modules.minipage.MiniPageManager.ProfileEntry;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.exchange.AddFriendRequest;
import com.quararex.youni.wine.modules.exchange.AddFriendResponse;
import com.quararex.youni.wine.modules.timeline.utils.WineNameValidator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the OK button and the sex and city rows. Its fields
 * hold the form values that are shared between onClick, the success callbacks and ResultHandler,
 * so those values must be set before any send starts.
 */
public class WineExchangeCard extends Activity implements View.OnClickListener {
	private static final String TAG = WineExchangeCard.class.getSimpleName();

	/**
	 * This is shown while a friend request is in flight. Its isShowing state is also how onClick
	 * detects a repeated tap, and ResultHandler dismisses it before it handles any message.
	 */
	private ProgressDialog progressDialog;

	private Context context;
	/**
	 * This holds the full trimmed message, before the 100-character cut. It is set in onClick and
	 * read by the worker thread of the friend-request path.
	 */
	String cardText;

	private EditText nameEdit;
	private EditText contentEdit;
	TextView countView;

	/**
	 * The content watcher is kept in a field together with its listener, and it drives the
	 * character counter shown in countView.
	 */
	private MaxLengthTextWatcher contentWatcher;
	private String userName;
	private TextView sexView;
	private View sexLayout;
	private View cityLayout;
	private EditText companyEdit;
	private EditText schoolEdit;
	private TextView cityView;
	private String sex;
	private String city;
	private String company;
	private String school;
	private ImageView sexArrow;
	private ImageView cityArrow;
	private MaxLengthTextWatcher.TextEditListener contentListener;
	/**
	 * This is created in onCreate on the UI thread, so messages posted from the worker thread are
	 * handled on that thread's looper.
	 */
	Handler handler;
	private Button okButton;

	/**
	 * mobile holds a single target number; mobileList is read only when mobile is empty. The
	 * exchange path uses them only when no friend id was passed.
	 */
	private String mobile;
	private String[] mobileList;

	/**
	 * This is decided once in onCreate from the exchange_wine_friend extra. It chooses the title,
	 * the send path and the success toast.
	 */
	private boolean isFriendRequest = false;

	/**
	 * This is the target id from the Intent. On the friend-request path it must parse as a long,
	 * because Long.valueOf throws NumberFormatException on anything else.
	 */
	String friendSdid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wine_activity_exchange_card);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		context = WineExchangeCard.this;

		// The handler is bound to the looper of the thread that creates it, and it holds this
		// activity only weakly.
		handler = new ResultHandler(this);

		Intent intent = getIntent();
		mobile = intent.getStringExtra("mobile");
		if (TextUtils.isEmpty(mobile)) {
			mobileList = intent.getStringArrayExtra("mobile_list");
		}

		// When this extra is present, it takes priority over mobile and mobileList in onClick.
		friendSdid = intent.getStringExtra("exchange_wine_friend_sdid");

		userName = PersonInfoManager.getNickName(true);
		@SuppressWarnings("unchecked")
		ArrayList<ProfileEntry[]> sections = MyProfileActivity
				.loadSections(WineExchangeCard.this);
		// This scans every entry of every saved profile section and copies value2 for four keys
		// into the sex, city, company and school fields. If a key appears more than once, the last
		// match wins. Keys that are missing leave their field null.
		final int N1 = sections.size();
		for (int i = 0; i < N1; i++) {
			for (ProfileEntry e : sections.get(i)) {
				if (e.key.compareTo("sys_p_000") == 0) {
					sex = e.value2;
				} else if (e.key.compareTo("sys_p_002") == 0) {
					city = e.value2;
				} else if (e.key.compareTo("sys_p_003") == 0) {
					company = e.value2;
				} else if (e.key.compareTo("sys_p_004") == 0) {
					school = e.value2;
				}
			}
		}

		// The btn_group view is hidden, and the OK button below is made visible instead.
		View view = findViewById(R.id.btn_group);
		view.setVisibility(View.GONE);

		int titleRes, tipsRes;
		// An extra equal to exactly 1 switches the screen to friend-request mode. A missing extra
		// or any other value falls back to the default of 0, which is card-exchange mode.
		if (getIntent().getIntExtra("exchange_wine_friend", 0) == 1) {
			isFriendRequest = true;
			titleRes = R.string.wine_exchange_card_friends_apply_title_text;
			tipsRes = R.string.wine_exchange_card_friends_apply_tips_title;
		} else {
			isFriendRequest = false;
			titleRes = R.string.wine_exchange_card_title_text;
			tipsRes = R.string.wine_exchange_card_tips_title;
		}
		TextView title = (TextView) findViewById(R.id.tab_title_name);
		title.setText(titleRes);
		TextView tip = (TextView) findViewById(R.id.text_tips);
		tip.setText(tipsRes);

		okButton = (Button) findViewById(R.id.ok);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(this);

		sexLayout = (RelativeLayout) findViewById(R.id.layout_sex);
		sexLayout.setOnClickListener(this);
		cityLayout = (RelativeLayout) findViewById(R.id.layout_city);
		cityLayout.setOnClickListener(this);
		sexView = (TextView) findViewById(R.id.text_sex);
		cityView = (TextView) findViewById(R.id.text_city);
		sexArrow = (ImageView) findViewById(R.id.btn_detail_sex);
		cityArrow = (ImageView) findViewById(R.id.btn_detail_city);

		// The sex row shows either the known value or a disclosure arrow, never both. onClick
		// later reads sex back from this TextView, so it must hold the final value.
		if (!TextUtils.isEmpty(sex)) {
			sexView.setText(sex);
			sexView.setVisibility(View.VISIBLE);
			sexArrow.setVisibility(View.GONE);
		} else {
			sexView.setVisibility(View.GONE);
			sexArrow.setVisibility(View.VISIBLE);
		}

		// if no city is set, fall back to the city of the user's own phone number
		if (TextUtils.isEmpty(city)) {
			city = PhoneLocUtils.getCityName(AccountUtils.getSelfPhoneNumber());
		}

		if (!TextUtils.isEmpty(city)) {
			cityView.setVisibility(View.VISIBLE);
			cityArrow.setVisibility(View.GONE);
			cityView.setText(city);
		} else {
			cityView.setVisibility(View.GONE);
			cityArrow.setVisibility(View.VISIBLE);
		}

		// The name, company and school fields each get a watcher created with 20, while the
		// message gets one created with 100. Their edit and empty-state listeners here are left
		// empty.
		nameEdit = ((EditText) findViewById(R.id.edit_name));
		MaxLengthTextWatcher nameEditWatcher = new MaxLengthTextWatcher(this,
				20, true);
		nameEdit.addTextChangedListener(nameEditWatcher);
		nameEditWatcher
				.setTextEditListener(new MaxLengthTextWatcher.TextEditListener() {
					@Override
					public final void onTextEdited(Editable s) {
					}
				});
		nameEditWatcher
				.setEmptyStateListener(new MaxLengthTextWatcher.EmptyStateListener() {
					@Override
					public void onEmptyChanged(boolean empty) {
					}
				});
		// The cursor is placed after the prefilled nickname, so typing continues the name instead
		// of starting before it.
		if (!TextUtils.isEmpty(userName)) {
			nameEdit.setText(userName);
			nameEdit.setSelection(userName.length());
		}

		companyEdit = ((EditText) findViewById(R.id.edit_company));
		companyEdit.setText(company);
		MaxLengthTextWatcher companyEditWatcher = new MaxLengthTextWatcher(this,
				20, true);
		companyEdit.addTextChangedListener(companyEditWatcher);
		companyEditWatcher
				.setTextEditListener(new MaxLengthTextWatcher.TextEditListener() {
					@Override
					public final void onTextEdited(Editable s) {
					}
				});
		companyEditWatcher
				.setEmptyStateListener(new MaxLengthTextWatcher.EmptyStateListener() {
					@Override
					public void onEmptyChanged(boolean empty) {
					}
				});

		schoolEdit = ((EditText) findViewById(R.id.edit_school));
		schoolEdit.setText(school);

		// The counter is seeded with the current length before the watcher is attached, because
		// the listener only updates it on later edits.
		contentEdit = (EditText) findViewById(R.id.edit);
		countView = ((TextView) findViewById(R.id.count));
		countView.setText(String.valueOf(contentEdit.length()));
		contentWatcher = new MaxLengthTextWatcher(this, 100, true);
		// On each edit, the counter is set to the new length. For example, typing the fifth
		// character shows "5".
		contentListener = new MaxLengthTextWatcher.TextEditListener() {
			@Override
			public final void onTextEdited(Editable s) {
				String statusUp = String.valueOf(s.length());
				countView.setText(statusUp);
			}
		};
		contentWatcher.setTextEditListener(contentListener);

		// This watcher is attached to the school field, even though it has the company name.
		MaxLengthTextWatcher companyWatcher = new MaxLengthTextWatcher(this, 20,
				true);
		schoolEdit.addTextChangedListener(companyWatcher);
		companyWatcher
				.setTextEditListener(new MaxLengthTextWatcher.TextEditListener() {
					@Override
					public final void onTextEdited(Editable s) {
					}
				});
		companyWatcher
				.setEmptyStateListener(new MaxLengthTextWatcher.EmptyStateListener() {
					@Override
					public void onEmptyChanged(boolean empty) {
					}
				});

		contentEdit.addTextChangedListener(contentWatcher);
		// This moves the cursor to the end of any text the layout preloaded into the message
		// field.
		contentEdit.setSelection(contentEdit.length());
		contentWatcher
				.setEmptyStateListener(new MaxLengthTextWatcher.EmptyStateListener() {
					@Override
					public void onEmptyChanged(boolean empty) {
					}
				});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Handles the OK button and the sex and city rows. The sex and city rows open pickers whose
	 * results arrive in onActivityResult under request codes 0 and 1.
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			// The name validator runs first. When it rejects the name, the tap ends here and
			// nothing is sent.
			if (!WineNameValidator.validateWineName(WineExchangeCard.this,
					nameEdit.getText().toString())) {
				break;
			}

			// Each field is trimmed and checked in order: name, sex, city, company, school, then
			// message. The first empty one shows a toast that joins the "empty" tip with that
			// field's label, and the tap ends there. The send therefore needs all six fields to be
			// non-empty.
			userName = nameEdit.getText().toString();
			userName = userName.trim();
			if (TextUtils.isEmpty(userName)) {
				Toast.makeText(
						WineExchangeCard.this,
						context.getResources().getString(
								R.string.wine_exchange_card_null_tips)
								+ context.getResources().getString(
										R.string.minipage_name), Toast.LENGTH_SHORT)
						.show();
				break;
			}

			// Sex is taken from the visible TextView, so its value comes from the loaded profile
			// or the menu pick in onActivityResult.
			sex = sexView.getText().toString();
			if (TextUtils.isEmpty(sex)) {
				Toast.makeText(
						WineExchangeCard.this,
						context.getResources().getString(
								R.string.wine_exchange_card_null_tips)
								+ context.getResources().getString(
										R.string.minipage_sex), Toast.LENGTH_SHORT)
						.show();
				break;
			}

			// The city may come from the profile, from the phone-number fallback in onCreate, or
			// from the location picker.
			city = cityView.getText().toString();
			city = city.trim();
			if (TextUtils.isEmpty(city)) {
				Toast.makeText(
						WineExchangeCard.this,
						context.getResources().getString(
								R.string.wine_exchange_card_null_tips)
								+ context.getResources().getString(
										R.string.minipage_location_city),
						Toast.LENGTH_SHORT).show();
				break;
			}

			company = companyEdit.getText().toString();
			company = company.trim();
			if (TextUtils.isEmpty(company)) {
				Toast.makeText(
						WineExchangeCard.this,
						context.getResources().getString(
								R.string.wine_exchange_card_null_tips)
								+ context.getResources().getString(
										R.string.minipage_company),
						Toast.LENGTH_SHORT).show();
				break;
			}

			school = schoolEdit.getText().toString();
			school = school.trim();
			if (TextUtils.isEmpty(school)) {
				Toast.makeText(
						WineExchangeCard.this,
						context.getResources().getString(
								R.string.wine_exchange_card_null_tips)
								+ context.getResources().getString(
										R.string.minipage_school),
						Toast.LENGTH_SHORT).show();
				break;
			}

			String exchangeText = contentEdit.getText().toString().trim();
			if (TextUtils.isEmpty(exchangeText)) {
				Toast.makeText(
						WineExchangeCard.this,
						context.getResources().getString(
								R.string.wine_exchange_card_null_tips)
								+ context.getResources().getString(
										R.string.wine_exchange_card_exchange_words),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// buildProfileJson reads the fields that were just trimmed, so it must run after all
			// the checks. The result is also stored in profileJson for the worker thread.
			final String profileInfo = buildProfileJson();
			profileJson = profileInfo;
			// cardText keeps the full message, and only the local copy is cut below. For example,
			// a 130-character message sends all 130 characters on the friend-request path but only
			// the first 100 in the display text.
			cardText = exchangeText;
			exchangeText = exchangeText.length() >= 100 ? exchangeText
					.substring(0, 100) : exchangeText;

			// All four values are non-empty once the checks above pass, so the display text takes
			// the form "message\r\n<sex label>:sex <city label>:city\r\n<company
			// label>:company\r\n<school label>:school".
			StringBuilder builder = new StringBuilder();
			builder.append(exchangeText + "\r\n");

			if (!TextUtils.isEmpty(sex)) {
				builder.append(context.getResources().getString(
						R.string.minipage_sex)
						+ ":" + sex);
			}
			if (!TextUtils.isEmpty(city)) {
				// When sex is empty, the city label opens the line without a leading space;
				// otherwise a space separates it from the sex entry.
				if (TextUtils.isEmpty(sex)) {
					builder.append(context.getResources().getString(
							R.string.minipage_location_city)
							+ ":" + city);
				} else {
					builder.append(" "
							+ context.getResources().getString(
									R.string.minipage_location_city) + ":"
							+ city);
				}
			}
			if (!TextUtils.isEmpty(company)) {
				builder.append("\r\n"
						+ context.getResources().getString(
								R.string.minipage_company) + ":" + company);
			}
			if (!TextUtils.isEmpty(school)) {
				builder.append("\r\n"
						+ context.getResources().getString(
								R.string.minipage_school) + ":" + school);
			}

			final String callBackExchangWords = builder.toString();

			// The friend-request path sends cardText and profileJson, while the exchange paths
			// below send the built display text.
			if (isFriendRequest) {
				boolean isRepeatedClick = false;
				// A dialog that is already showing means a request is still running, so a second
				// tap starts no new thread. The dialog is indeterminate and cannot be cancelled,
				// so it stays up until ResultHandler dismisses it.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(WineExchangeCard.this,
							"",
							context.getResources().getString(
									R.string.archive_dlg_archiving), true,
							false, null);
					isRepeatedClick = false;
				} else {
					isRepeatedClick = true;
				}

				if (!isRepeatedClick) {
					// sendSync blocks, so it runs on a plain thread. The outcome goes back to the
					// UI thread only as one of the three MSG codes.
					new Thread() {
						@Override
						public void run() {
							// A missing id is reported as a plain send failure, without any
							// request being made.
							if (TextUtils.isEmpty(friendSdid)) {
								handler.sendEmptyMessage(MSG_FAIL);
							} else {
								AddFriendRequest request = AddFriendRequest
										.create(Long.valueOf(friendSdid),
												cardText,
												profileJson);

								final AddFriendResponse response = (AddFriendResponse) RequestDispatcher
										.sendSync(request,
												WineExchangeCard.this);

								// A result code of 0 counts as success. A negative code is
								// reported as a network problem, and a positive code as a send
								// failure.
								if (response.getResultCode() == 0) {
									handler.sendEmptyMessage(MSG_SUCCESS);
								} else if (response.getResultCode() < 0) {
									handler.sendEmptyMessage(MSG_NET_FAIL);
								} else {
									handler.sendEmptyMessage(MSG_FAIL);
								}
							}
						}
					}.start();
				}
			} else {
				// Exactly one target is used, chosen in this order: friend id, single mobile, then
				// mobile list. When none is set, the tap does nothing further.
				if (!TextUtils.isEmpty(friendSdid)) {
					sendCardToSdid(friendSdid, profileInfo, callBackExchangWords);
				} else if (!TextUtils.isEmpty(mobile)) {
					sendCardToMobile(mobile, profileInfo, callBackExchangWords);
				} else if (mobileList != null && mobileList.length > 0) {
					sendCardToMobiles(mobileList, profileInfo,
							callBackExchangWords);
				}
			}
			break;
		case R.id.layout_sex:
			// The item order here must match the array in onActivityResult, because only the
			// chosen index comes back as menu_id.
			Intent i = new Intent(this, MenuActivity.class);
			i.putExtra("menu_items", new String[] {
					getString(R.string.minipage_sex_male),
					getString(R.string.minipage_sex_female),
					getString(R.string.minipage_sex_keep_secret) });
			startActivityForResult(i, 0);
			break;
		case R.id.layout_city:
			// This result comes back under request code 1, where the "text" extra becomes the
			// city.
			Intent i3 = new Intent(this, LocationActivity.class);
			i3.putExtra("minipage_location_title", true);
			startActivityForResult(i3, 1);
			break;
		}
	}

	/**
	 * Encrypts the target number with FriendRequests.encrypt and sends one exchange request. The
	 * task's success callback then syncs the profile and finishes the activity.
	 */
	private void sendCardToMobile(String toMobileMd5, String profileJson,
			String cardText) {
		String friendMobileMd5 = null;
		try {
			friendMobileMd5 = FriendRequests.encrypt(toMobileMd5);
		} catch (BackupException e) {
			e.printStackTrace();
		}
		// A BackupException leaves the value null, in which case no request is sent and the screen
		// stays open.
		if (friendMobileMd5 != null) {
			RequestTask task = new FriendRequests.AnyResultTask(this);
			task.setToastMessage("");
			task.setResponseType(100);
			// This callback runs only after a successful send. It uploads the nickname, waits one
			// second, merges the form values into the stored profile, and finishes, either
			// directly or after the server update.
			task.setSuccessCallback(new Runnable() {
				@Override
				public final void run() {
					uploadNickName();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// mergeSections combines the saved sections with the default field set, so
					// keys that were never saved can still be filled from the form.
					boolean isContentChanged = false;
					final ArrayList<ProfileEntry[]> sections = MiniPageManager
							.getDefaultProfileFields(WineExchangeCard.this);
					final ArrayList<ProfileEntry[]> oldSections = MyProfileActivity
							.loadSections(WineExchangeCard.this);
					@SuppressWarnings("unchecked")
					ArrayList<ProfileEntry[]> mergedSections = MyProfileActivity
							.mergeSections(oldSections, sections);
					final int count = mergedSections.size();
					ArrayList<ProfileEntry> mergedProfileEntries = new ArrayList<ProfileEntry>();

					for (int i = 0; i < count; i++) {
						for (ProfileEntry e : mergedSections.get(i)) {
							// Entries that are null or have no key are skipped. They are neither
							// changed nor kept in the list that gets saved.
							if (e == null || e.key == null) {
								continue;
							}
							// For each of the four keys, a non-empty form value replaces the
							// stored value2 when the stored value differs, or is null or empty.
							// For example, stored city "A" with entered "B" becomes "B" and marks
							// a change, while stored "B" with entered "B" is left alone. An empty
							// form value never clears a stored one.
							if (e.key.compareTo("sys_p_000") == 0) // sex
							{
								if (!TextUtils.isEmpty(sex)) {
									if (e.value2 != null
											&& !e.value2.equals(sex)) {
										isContentChanged = true;
										e.value2 = sex;
									} else {
										if (TextUtils.isEmpty(e.value2)) {
											isContentChanged = true;
											e.value2 = sex;
										}
									}
								}
							} else if (e.key.compareTo("sys_p_002") == 0) // location
							{
								if (!TextUtils.isEmpty(city)) {
									if (e.value2 != null
											&& !e.value2.equals(city)) {
										isContentChanged = true;
										e.value2 = city;
									} else {
										if (TextUtils.isEmpty(e.value2)) {
											isContentChanged = true;
											e.value2 = city;
										}
									}
								}
							} else if (e.key.compareTo("sys_p_003") == 0) // company
							{
								if (!TextUtils.isEmpty(company)) {
									if (e.value2 != null
											&& !e.value2.equals(company)) {
										isContentChanged = true;
										e.value2 = company;
									} else {
										if (TextUtils.isEmpty(e.value2)) {
											isContentChanged = true;
											e.value2 = company;
										}
									}
								}
							} else if (e.key.compareTo("sys_p_004") == 0) // school
							{
								if (!TextUtils.isEmpty(school)) {
									if (e.value2 != null
											&& !e.value2.equals(school)) {
										isContentChanged = true;
										e.value2 = school;
									} else {
										if (TextUtils.isEmpty(e.value2)) {
											isContentChanged = true;
											e.value2 = school;
										}
									}
								}
							}
							// Every keyed entry is kept, whether or not it changed, so the saved
							// string holds the whole merged profile and not only the edited
							// fields.
							mergedProfileEntries.add(e);
						}
					}
					// The profile is saved locally and pushed only when some value actually
					// changed. In that case, the activity finishes inside the update callback
					// rather than right away.
					if (isContentChanged) {
						ProfileEntry[] enties = new ProfileEntry[mergedProfileEntries
								.size()];
						mergedProfileEntries.toArray(enties);
						final String serialMergedProfile = MyProfileActivity
								.toSaveString(enties);

						// commit writes synchronously, so the stored profile is already up to date
						// when the server update starts.
						SharedPreferences sharedPrefs = PreferencesHelper
								.getUiPreferences(WineExchangeCard.this);
						sharedPrefs
								.edit()
								.putString(
										"minipage_my_profile_info",
										serialMergedProfile).commit();

						final String mobileMd5 = AccountUtils
								.getSelfPhoneNumber();

						// buildUpdateProfileJson's output is wrapped in brackets to form a
						// one-element JSON array.
						String jsonArrayStr = "["
								+ MiniPageManager.buildUpdateProfileJson(
										mobileMd5, enties, false) + "]";

						MiniPageManager.updateProfileField(
								WineExchangeCard.this, mobileMd5, jsonArrayStr,
								new Runnable() {
									@Override
									public void run() {
										finishWithSuccess();
									}
								});
					}

					// With no change, there is nothing to push, so the activity finishes at once.
					if (!isContentChanged) {
						finishWithSuccess();
					}
				}
			});
			// This starts the request with the "send" action. The callback above is attached to
			// the task and runs only on success.
			FriendRequests.sendExchangeRequest(WineExchangeCard.this,
					friendMobileMd5, "send",
					cardText, profileJson, task);
		}
	}

	/**
	 * Same flow as sendCardToMobile, but the id is encrypted and sent through
	 * sendExchangeRequestBySdid. The local friendSdid here hides the field of the same name.
	 */
	private void sendCardToSdid(String toSdidStr, String profileJson,
			String cardText) {
		String friendSdid = null;
		try {
			friendSdid = FriendRequests.encrypt(toSdidStr);
		} catch (BackupException e) {
			e.printStackTrace();
		}
		// If encryption fails, nothing is sent and the activity stays open.
		if (friendSdid != null) {
			RequestTask task = new FriendRequests.AnyResultTask(this);
			task.setToastMessage("");
			task.setResponseType(100);
			// This is the same sync-then-finish sequence as in sendCardToMobile, with the same
			// merge rules for the four keys.
			task.setSuccessCallback(new Runnable() {
				@Override
				public final void run() {
					uploadNickName();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					boolean isContentChanged = false;
					final ArrayList<ProfileEntry[]> sections = MiniPageManager
							.getDefaultProfileFields(WineExchangeCard.this);
					final ArrayList<ProfileEntry[]> oldSections = MyProfileActivity
							.loadSections(WineExchangeCard.this);
					@SuppressWarnings("unchecked")
					ArrayList<ProfileEntry[]> mergedSections = MyProfileActivity
							.mergeSections(oldSections, sections);
					final int count = mergedSections.size();
					ArrayList<ProfileEntry> mergedProfileEntries = new ArrayList<ProfileEntry>();

					for (int i = 0; i < count; i++) {
						for (ProfileEntry e : mergedSections.get(i)) {
							if (e == null || e.key == null) {
								continue;
							}
							if (e.key.compareTo("sys_p_000") == 0) // sex
							{
								if (!TextUtils.isEmpty(sex)) {
									if (e.value2 != null
											&& !e.value2.equals(sex)) {
										isContentChanged = true;
										e.value2 = sex;
									} else {
										if (TextUtils.isEmpty(e.value2)) {
											isContentChanged = true;
											e.value2 = sex;
										}
									}
								}
							} else if (e.key.compareTo("sys_p_002") == 0) // location
							{
								if (!TextUtils.isEmpty(city)) {
									if (e.value2 != null
											&& !e.value2.equals(city)) {
										isContentChanged = true;
										e.value2 = city;
									} else {
										if (TextUtils.isEmpty(e.value2)) {
											isContentChanged = true;
											e.value2 = city;
										}
									}
								}
							} else if (e.key.compareTo("sys_p_003") == 0) // company
							{
								if (!TextUtils.isEmpty(company)) {
									if (e.value2 != null
											&& !e.value2.equals(company)) {
										isContentChanged = true;
										e.value2 = company;
									} else {
										if (TextUtils.isEmpty(e.value2)) {
											isContentChanged = true;
											e.value2 = company;
										}
									}
								}
							} else if (e.key.compareTo("sys_p_004") == 0) // school
							{
								if (!TextUtils.isEmpty(school)) {
									if (e.value2 != null
											&& !e.value2.equals(school)) {
										isContentChanged = true;
										e.value2 = school;
									} else {
										if (TextUtils.isEmpty(e.value2)) {
											isContentChanged = true;
											e.value2 = school;
										}
									}
								}
							}
							mergedProfileEntries.add(e);
						}
					}
					if (isContentChanged) {
						ProfileEntry[] enties = new ProfileEntry[mergedProfileEntries
								.size()];
						mergedProfileEntries.toArray(enties);
						final String serialMergedProfile = MyProfileActivity
								.toSaveString(enties);

						SharedPreferences sharedPrefs = PreferencesHelper
								.getUiPreferences(WineExchangeCard.this);
						sharedPrefs
								.edit()
								.putString(
										"minipage_my_profile_info",
										serialMergedProfile).commit();

						final String mobileMd5 = AccountUtils
								.getSelfPhoneNumber();

						String jsonArrayStr = "["
								+ MiniPageManager.buildUpdateProfileJson(
										mobileMd5, enties, false) + "]";

						MiniPageManager.updateProfileField(
								WineExchangeCard.this, mobileMd5, jsonArrayStr,
								new Runnable() {
									@Override
									public void run() {
										finishWithSuccess();
									}
								});
					}

					if (!isContentChanged) {
						finishWithSuccess();
					}
				}
			});
			FriendRequests.sendExchangeRequestBySdid(WineExchangeCard.this,
					friendSdid, "send", cardText,
					profileJson, task);
		}
	}

	/**
	 * Encrypts every number in the array and sends them all with one batch request that shares a
	 * single success callback.
	 */
	private void sendCardToMobiles(String[] toSdidStr, String profileJson,
			String cardText) {
		String[] friendSdid = null;
		// The result array has the same length and order as the input. If any number fails to
		// encrypt, the whole batch is dropped and nothing is sent.
		try {
			friendSdid = new String[toSdidStr.length];
			for (int i = 0; i < friendSdid.length; i++) {
				friendSdid[i] = FriendRequests.encrypt(toSdidStr[i]);
			}
		} catch (BackupException e) {
			e.printStackTrace();
			return;
		}

		RequestTask task = new FriendRequests.AnyResultTask(this);
		task.setToastMessage("");
		task.setResponseType(100);
		// This is the same sync-then-finish sequence as the single-target paths. It runs once for
		// the batch, not once per number.
		task.setSuccessCallback(new Runnable() {
			@Override
			public final void run() {
				uploadNickName();

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				boolean isContentChanged = false;
				final ArrayList<ProfileEntry[]> sections = MiniPageManager
						.getDefaultProfileFields(WineExchangeCard.this);
				final ArrayList<ProfileEntry[]> oldSections = MyProfileActivity
						.loadSections(WineExchangeCard.this);
				@SuppressWarnings("unchecked")
				ArrayList<ProfileEntry[]> mergedSections = MyProfileActivity
						.mergeSections(oldSections, sections);
				final int count = mergedSections.size();
				ArrayList<ProfileEntry> mergedProfileEntries = new ArrayList<ProfileEntry>();

				for (int i = 0; i < count; i++) {
					for (ProfileEntry e : mergedSections.get(i)) {
						if (e == null || e.key == null) {
							continue;
						}
						if (e.key.compareTo("sys_p_000") == 0) // sex
						{
							if (!TextUtils.isEmpty(sex)) {
								if (e.value2 != null && !e.value2.equals(sex)) {
									isContentChanged = true;
									e.value2 = sex;
								} else {
									if (TextUtils.isEmpty(e.value2)) {
										isContentChanged = true;
										e.value2 = sex;
									}
								}
							}
						} else if (e.key.compareTo("sys_p_002") == 0) // location
						{
							if (!TextUtils.isEmpty(city)) {
								if (e.value2 != null && !e.value2.equals(city)) {
									isContentChanged = true;
									e.value2 = city;
								} else {
									if (TextUtils.isEmpty(e.value2)) {
										isContentChanged = true;
										e.value2 = city;
									}
								}
							}
						} else if (e.key.compareTo("sys_p_003") == 0) // company
						{
							if (!TextUtils.isEmpty(company)) {
								if (e.value2 != null
										&& !e.value2.equals(company)) {
									isContentChanged = true;
									e.value2 = company;
								} else {
									if (TextUtils.isEmpty(e.value2)) {
										isContentChanged = true;
										e.value2 = company;
									}
								}
							}
						} else if (e.key.compareTo("sys_p_004") == 0) // school
						{
							if (!TextUtils.isEmpty(school)) {
								if (e.value2 != null
										&& !e.value2.equals(school)) {
									isContentChanged = true;
									e.value2 = school;
								} else {
									if (TextUtils.isEmpty(e.value2)) {
										isContentChanged = true;
										e.value2 = school;
									}
								}
							}
						}
						mergedProfileEntries.add(e);
					}
				}
				if (isContentChanged) {
					ProfileEntry[] enties = new ProfileEntry[mergedProfileEntries
							.size()];
					mergedProfileEntries.toArray(enties);
					final String serialMergedProfile = MyProfileActivity
							.toSaveString(enties);

					SharedPreferences sharedPrefs = PreferencesHelper
							.getUiPreferences(WineExchangeCard.this);
					sharedPrefs
							.edit()
							.putString(
									"minipage_my_profile_info",
									serialMergedProfile).commit();

					final String mobileMd5 = AccountUtils.getSelfPhoneNumber();

					String jsonArrayStr = "["
							+ MiniPageManager.buildUpdateProfileJson(mobileMd5,
									enties, false) + "]";

					MiniPageManager.updateProfileField(WineExchangeCard.this,
							mobileMd5, jsonArrayStr, new Runnable() {
								@Override
								public void run() {
									finishWithSuccess();
								}
							});
				}

				if (!isContentChanged) {
					finishWithSuccess();
				}
			}
		});
		// A single batch call covers every encrypted number, using the "send" action.
		FriendRequests.batchSendExchangeRequest(WineExchangeCard.this,
				friendSdid, "send", cardText,
				profileJson, task);
	}

	/**
	 * This applies the sex and city picks and updates the visible row so that onClick can read the
	 * value back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 0: {
			if (resultCode == Activity.RESULT_OK) {
				// menu_id indexes the same three-item list offered in onClick. A missing extra
				// defaults to 2, the third item, and any index outside 0 to 2 would throw.
				int sex = data.getIntExtra("menu_id", 2);
				final String[] sexArray = new String[] {
						getString(R.string.minipage_sex_male),
						getString(R.string.minipage_sex_female),
						getString(R.string.minipage_sex_keep_secret) };
				// this.sex is the field, while the local int named sex is only the index.
				this.sex = sexArray[sex];
				if (!TextUtils.isEmpty(this.sex)) {
					sexView.setVisibility(View.VISIBLE);
					sexArrow.setVisibility(View.GONE);
					sexView.setText(this.sex);
				}
			}
			break;
		}
		case 1: {
			// A null Intent leaves the city unchanged and returns before the call to super. A
			// missing text extra becomes an empty string, which keeps the previous display.
			if (data != null) {
				String text = data.getStringExtra("text");
				city = (text == null ? "" : text);

				if (!TextUtils.isEmpty(city)) {
					cityView.setVisibility(View.VISIBLE);
					cityArrow.setVisibility(View.GONE);
					cityView.setText(city);
				}
				break;
			}
			return;
		}
		}
		// This is reached for request code 0 and for any other code. Code 1 reaches it only when
		// data is non-null.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Wraps the five trimmed form values in one JSON object inside a one-element array. For
	 * example, the result looks like
	 * [{"name":"...","sex":"...","city":"...","company":"...","school":"..."}].
	 */
	private String buildProfileJson() {
		JSONArray jsonArray = new JSONArray();
		JSONObject obj = new JSONObject();
		try {
			obj.put("name", userName);
			obj.put("sex", sex);
			obj.put("city", city);
			obj.put("company", company);
			obj.put("school", school);
			// If a put throws, the error is only printed, and the array is returned as it stands,
			// possibly still empty.
			jsonArray.put(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray.toString();
	}

	/**
	 * These are the message codes that the worker thread sends and ResultHandler switches on.
	 */
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAIL = 1;
	private static final int MSG_NET_FAIL = 2;

	/**
	 * This is written in onClick just before the worker thread starts, and read by that thread
	 * when it builds the friend request.
	 */
	String profileJson;

	/**
	 * finish is called before the toast. The toast still shows after the activity closes, and its
	 * text depends on which mode the screen was in.
	 */
	final void finishWithSuccess() {
		finish();
		if (isFriendRequest) {
			Toast.makeText(WineExchangeCard.this,
					R.string.wine_exchange_request_send_ok,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(WineExchangeCard.this,
					R.string.wine_exchange_card_info_send_ok,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uploads the entered name as the nickname, but only when it is non-empty and differs from the
	 * current nickname. For example, a current "Ann" with an entered "Ann" sends nothing.
	 */
	private void uploadNickName() {
		final String currentNickName = PersonInfoManager.getNickName(true);
		if (!TextUtils.isEmpty(userName)
				&& !currentNickName.equals(userName)) {
			PersonInfoManager.uploadPersonInfo(context, userName,
					null);
		}
	}

	/**
	 * The static class with a WeakReference lets pending messages run without keeping a closed
	 * activity alive. Once the activity has been collected, every message is dropped.
	 */
	static final class ResultHandler extends Handler {
		private WeakReference<WineExchangeCard> activityRef;

		public ResultHandler(WineExchangeCard activity) {
			activityRef = new WeakReference<WineExchangeCard>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			// The referent is read again after this check, because it can be cleared between the
			// two calls. The second null test covers that case.
			if (activityRef == null || activityRef.get() == null) {
				return;
			}

			final WineExchangeCard activity = activityRef.get();

			if (activity == null) {
				return;
			}
			// The progress dialog is dismissed before any outcome, so a failure toast does not
			// leave it on screen.
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
			}
			switch (msg.what) {
			// A successful friend request runs the same nickname upload, merge, save and push
			// sequence as the exchange callbacks. Here it reads the form values through the
			// activity reference.
			case MSG_SUCCESS:
				activity.uploadNickName();

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Each of the four keys takes the activity's non-empty value when the stored value
				// differs or is empty. Entries that are null or have no key are dropped, and the
				// rest are all kept.
				boolean isContentChanged = false;
				final ArrayList<ProfileEntry[]> sections = MiniPageManager
						.getDefaultProfileFields(activity);
				final ArrayList<ProfileEntry[]> oldSections = MyProfileActivity
						.loadSections(activity);
				@SuppressWarnings("unchecked")
				ArrayList<ProfileEntry[]> mergedSections = MyProfileActivity
						.mergeSections(oldSections, sections);
				final int count = mergedSections.size();
				ArrayList<ProfileEntry> mergedProfileEntries = new ArrayList<ProfileEntry>();

				for (int i = 0; i < count; i++) {
					for (ProfileEntry e : mergedSections.get(i)) {
						if (e == null || e.key == null) {
							continue;
						}
						if (e.key.compareTo("sys_p_000") == 0) // sex
						{
							if (!TextUtils.isEmpty(activity.sex)) {
								if (e.value2 != null
										&& !e.value2.equals(activity.sex)) {
									isContentChanged = true;
									e.value2 = activity.sex;
								} else {
									if (TextUtils.isEmpty(e.value2)) {
										isContentChanged = true;
										e.value2 = activity.sex;
									}
								}
							}
						} else if (e.key.compareTo("sys_p_002") == 0) // location
						{
							if (!TextUtils.isEmpty(activity.city)) {
								if (e.value2 != null
										&& !e.value2.equals(activity.city)) {
									isContentChanged = true;
									e.value2 = activity.city;
								} else {
									if (TextUtils.isEmpty(e.value2)) {
										isContentChanged = true;
										e.value2 = activity.city;
									}
								}
							}
						} else if (e.key.compareTo("sys_p_003") == 0) // company
						{
							if (!TextUtils.isEmpty(activity.company)) {
								if (e.value2 != null
										&& !e.value2.equals(activity.company)) {
									isContentChanged = true;
									e.value2 = activity.company;
								} else {
									if (TextUtils.isEmpty(e.value2)) {
										isContentChanged = true;
										e.value2 = activity.company;
									}
								}
							}
						} else if (e.key.compareTo("sys_p_004") == 0) // school
						{
							if (!TextUtils.isEmpty(activity.school)) {
								if (e.value2 != null
										&& !e.value2.equals(activity.school)) {
									isContentChanged = true;
									e.value2 = activity.school;
								} else {
									if (TextUtils.isEmpty(e.value2)) {
										isContentChanged = true;
										e.value2 = activity.school;
									}
								}
							}
						}
						mergedProfileEntries.add(e);
					}
				}
				// On a change, the merged profile is saved locally and pushed, and the activity
				// finishes in the update callback. With no change, it finishes directly below.
				if (isContentChanged) {
					ProfileEntry[] enties = new ProfileEntry[mergedProfileEntries
							.size()];
					mergedProfileEntries.toArray(enties);
					final String serialMergedProfile = MyProfileActivity
							.toSaveString(enties);

					SharedPreferences sharedPrefs = PreferencesHelper
							.getUiPreferences(activity);
					sharedPrefs
							.edit()
							.putString(
									"minipage_my_profile_info",
									serialMergedProfile).commit();

					final String mobileMd5 = AccountUtils.getSelfPhoneNumber();

					String jsonArrayStr = "["
							+ MiniPageManager.buildUpdateProfileJson(mobileMd5,
									enties, false) + "]";

					MiniPageManager.updateProfileField(activity, mobileMd5,
							jsonArrayStr, new Runnable() {
								@Override
								public void run() {
									activity.finishWithSuccess();
								}
							});
				}

				if (!isContentChanged) {
					activity.finishWithSuccess();
				}

				break;
			// A positive result code, or a missing friend id, lands here. The activity stays open
			// so the user can try again.
			case MSG_FAIL:
				Toast.makeText(activity, R.string.send_status_send_failed,
						Toast.LENGTH_LONG).show();
				break;
			// A negative result code lands here, and shows the network-exception message.
			case MSG_NET_FAIL:
				Toast.makeText(activity, R.string.network_exception,
						Toast.LENGTH_LONG).show();
				break;

			}
		}
	}
}
