/*
 * Shows the signed-in user's unsold devices grouped by category and sends selected ones to a
 * dealer, customer, admin or the user themself. Categories and their devices come from
 * ServiceConnector when a connection is found, or from DataBaseHelper otherwise, and each loaded
 * record is cached back into the database. Every request runs in an AsyncTask whose onPreExecute
 * stores a request kind in API_TYPE and shows mDialog. callbackReturn, reached through the
 * registered ServiceCallBack or directly from the offline tasks, uses API_TYPE to pick the parser,
 * and the parsers dismiss mDialog. Opening a category builds a sell form whose phone number must
 * be verified, which sets mErrCode, before the sell button sends the checked product ids.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrirel.drip.adapter.CoutryAdapter;
import com.velrirel.drip.adapter.UserTypeAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Country;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.model.State;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.ServiceConnector.ServiceCallBack;
import com.velrirel.drip.webservice.StartApplication;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the back and add icons, and ServiceCallBack so that
 * ServiceConnector responses arrive in callbackReturn.
 */
public class SellingDevice extends AppBaseActivity implements OnClickListener, ServiceCallBack {
	/**
	 * Request code for AddUnitDealer; a RESULT_OK reply carrying this code reloads the category
	 * list in onActivityResult.
	 */
	public final int REQUEST_CODE = 1;
	/**
	 * Request kinds stored in API_TYPE; callbackReturn switches on them to choose
	 * getSellingCategories, getSellingCategoriesDetails, getSellDevices or getTraceMobileNumber.
	 */
	public final int API_SELLING_CATEGORY = 1;
	public final int API_SELLING_DEVICE = 2;
	public final int API_SELLING_DEVICE_DETAIL = 3;
	public final int API_SELLING_DEVICE_DELETE = 4;
	public final int API_SELLING_DEVICE_TRACE_MOBILE_NUMBER = 5;
	InputMethodManager mInputMethodManager;
	LinearLayout llCategory;
	/**
	 * Main-thread handler used to open a spinner shortly after the keyboard is hidden.
	 */
	final Handler handler = new Handler();
	/**
	 * Kind of the most recently started request. Each task writes it in onPreExecute on the UI
	 * thread and it is read when the response arrives, so only one request's kind is held at a
	 * time.
	 */
	public int API_TYPE = API_SELLING_CATEGORY;
	LinearLayout viewSelling;
	CommonMethods mCommonMethods;
	ImageView imgBack, imgAdd;
	String mUserId;
	ScrollView svSellingDevice;
	TextView tvNoSellingDevices;
	ProgressDialog mDialog;
	GlobalData mGlobalData;
	ServiceConnector mServiceConnector;
	/**
	 * Sell-to choices. Each list index becomes the State id, and position 0 is a placeholder label
	 * that the spinner listener ignores. The other labels are compared by text to pick the sell-to
	 * code.
	 */
	String[] mUserType = { "Sell to", "Dealer", "Customer", "Admin", "Myself" };
	boolean isInternetPresent = false;
	/**
	 * mCountryCode is the selected country's code without the plus sign, mSellingto is the sell-to
	 * code sent to the server, and mUserMobileNumber is the number sent with trace and sell
	 * requests.
	 */
	String mCountryCode, mSellingto, mUserMobileNumber;
	ConnectionDetector mConnectionDetector;
	boolean isActiveCountryCode = false, isActiveSellto = false;
	ArrayList<Country> countryList;
	ArrayList<State> userSellList;
	/**
	 * mUserName is filled by a successful trace, then overwritten from the name field when a sale
	 * is confirmed. mCategoryId identifies the category whose devices are loaded next.
	 */
	String mUserName = "", mCategoryId = "";
	StartApplication mStartApplication;
	/**
	 * Product ids captured from the checked rows when a sale is confirmed; getSellDevices reuses
	 * it after a successful sale to delete those products from the local cache.
	 */
	JSONArray jsonProduct = new JSONArray();
	/**
	 * Name of the last category the user opened; openCategory and getTraceMobileNumber find that
	 * category's row by comparing its displayed name with this value.
	 */
	String mCategoryName = "";
	/**
	 * mIndex is the loop counter of setCategories. mErrCode holds the code of the last trace
	 * response: 200 means the current number was verified. Any edit to the number field sets it to
	 * 500, so the sell button refuses until the number is traced again.
	 */
	int mIndex = 0, mErrCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selling_device);
		// Initialization must come first, because widget setup uses mCommonMethods and the data
		// load needs mConnectionDetector and the registered callback.
		getObjectInitialization();
		getWidgetConfiguration();
		// The spinner lists are built before any category is loaded, since addChildView hands them
		// to the adapters.
		getSellType();
		getCategoryDevices();
		registerBaseActivityReceiver();
	}

	private void getObjectInitialization() {
		mGlobalData = GlobalData.getInstance();
		mServiceConnector = new ServiceConnector();
		mConnectionDetector = new ConnectionDetector(this);
		// Registers this activity so that ServiceConnector results come back through
		// callbackReturn.
		mServiceConnector.registerCallback(this);
		mStartApplication = new StartApplication();
		mCommonMethods = new CommonMethods();
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Falls back to "0" when no user id is stored; mUserId is then sent in every request and
		// used for every database lookup.
		mUserId = PreferenceConnector.readString(this, "user_id", "0");
	}

	private void getWidgetConfiguration() {
		tvNoSellingDevices = (TextView) findViewById(R.id.no_selling_devices);
		viewSelling = (LinearLayout) findViewById(R.id.rootLayout);
		svSellingDevice = (ScrollView) findViewById(R.id.scroll);
		llCategory = (LinearLayout) findViewById(R.id.ll_category);
		imgBack = (ImageView) findViewById(R.id.iv_selling_devices_back_icon);
		imgAdd = (ImageView) findViewById(R.id.iv_selling_devices_add);
		imgAdd.setOnClickListener(this);
		imgBack.setOnClickListener(this);
		mCommonMethods.getKeyboardState(SellingDevice.this, viewSelling);
	}

	private void getSellType() {
		userSellList = new ArrayList<State>();
		countryList = new ArrayList<Country>();
		for (int i = 0; i < mUserType.length; i++) {
			// Each label becomes a State whose id is its index, e.g. 1 for Dealer, matching the
			// positions the sell-to listener receives.
			userSellList.add(new State(i, mUserType[i], ""));
		}
		// Replaces the empty list created above with the countries read from the database.
		countryList = DataBaseHelper.getCountrys(this);
	}

	private void getCategoryDevices() {
		// Stores the connection state in isInternetPresent; the verify handler later reads this
		// stored value without checking again.
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			new GetCategories().execute();
		} else {
			new OffLineGetCategories().execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_selling_devices_back_icon:
			mCommonMethods.keyboardDisable(SellingDevice.this, v);
			finish();
			break;
		case R.id.iv_selling_devices_add:
			Intent intent = new Intent(this, AddUnitDealer.class);
			// Started for a result so that a successful add triggers a reload in onActivityResult.
			startActivityForResult(intent, REQUEST_CODE);
			break;

		default:
			break;
		}
	}

	/**
	 * set dynamic views
	 */
	private void addChildView(LinearLayout llChildView, final JSONArray mJSONArray) {
		// Builds the sell form and device rows for one opened category and appends them to
		// llChildView. The global country and user-type selections are reset to 0 for each new
		// form.
		mGlobalData.setCountryCode(0);
		mGlobalData.setUserType(0);
		// The form is inflated without a parent and attached to llChildView only at the end, after
		// every listener and device row is set up.
		final View viewRoot = LayoutInflater.from(SellingDevice.this).inflate(R.layout.view_dealer_home_selling_child, null);
		final LinearLayout lvDevices = (LinearLayout) viewRoot.findViewById(R.id.tlSellingDevice);
		final Spinner spSellTo = (Spinner) viewRoot.findViewById(R.id.sp_sell_to);
		final Spinner spCountryCode = (Spinner) viewRoot.findViewById(R.id.spinner_country);
		Button btnSell = (Button) viewRoot.findViewById(R.id.btn_sell);
		Button btnCancel = (Button) viewRoot.findViewById(R.id.btn_cancel);

		final EditText etSellTo = (EditText) viewRoot.findViewById(R.id.et_sell_to);
		final EditText etName = (EditText) viewRoot.findViewById(R.id.et_name);
		final EditText etMobileNumber = (EditText) viewRoot.findViewById(R.id.et_mobile_number);
		final EditText etCountryCode = (EditText) viewRoot.findViewById(R.id.et_country_code);

		final RelativeLayout rlName = (RelativeLayout) viewRoot.findViewById(R.id.rl_dealer_name);
		final RelativeLayout rlPhoneNumber = (RelativeLayout) viewRoot.findViewById(R.id.rl_dealer_phonenumber);

		ImageView ivVerify = (ImageView) viewRoot.findViewById(R.id.iv_verify);

		// The name and phone rows stay hidden until a sell-to type other than Myself is chosen.
		rlName.setVisibility(View.GONE);
		rlPhoneNumber.setVisibility(View.GONE);

		/*
		 * register action for mobile number
		 */

		etMobileNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any change to the number invalidates the earlier trace, including the clearing
				// done by the sell-to listener. mErrCode 500 blocks the sell button until verify
				// returns 200 again, and the traced name is cleared.
				mErrCode = 500;
				etName.setText("");
			}
		});

		/*
		 * Show Spinner On EditText Click Country Code
		 */

		etCountryCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The country field only displays the spinner's choice. The keyboard is hidden
				// first, and the handler opens the spinner 100 ms later so the keyboard can close
				// before the dropdown appears.
				mInputMethodManager.hideSoftInputFromWindow(viewRoot.getWindowToken(), 0);
				handler.postDelayed(new Runnable() {
					public void run() {
						spCountryCode.performClick();
					}
				}, 100);
			}
		});

		/*
		 * Show Spinner On EditText Click Sell to
		 */
		etSellTo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same pattern as the country field, this time opening the sell-to spinner.
				mInputMethodManager.hideSoftInputFromWindow(viewRoot.getWindowToken(), 0);
				handler.postDelayed(new Runnable() {
					public void run() {
						spSellTo.performClick();
					}
				}, 100);
			}
		});

		ivVerify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCommonMethods.keyboardDisable(SellingDevice.this, v);
				// Checks run in order: empty number, empty country code, then libphonenumber
				// validation against mCountryCode. The first failure shows a message worded for
				// the chosen sell-to type, using the customer wording for any other label.
				if (etMobileNumber.getText().toString().trim().length() == 0) {
					if (etSellTo.getText().toString().equals("Dealer")) {
						new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_mobile_number_dealer)).show();
					} else if (etSellTo.getText().toString().equals("Admin")) {
						new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_mobile_number_admin)).show();
					} else {
						new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_mobile_number_customer)).show();
					}
				} else if (etCountryCode.getText().toString().trim().length() == 0) {
					if (etSellTo.getText().toString().equals("Dealer")) {
						new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_country_code_dealer)).show();
					} else if (etSellTo.getText().toString().equals("Admin")) {
						new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_country_code_admin)).show();
					} else {
						new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_country_code_customer)).show();
					}
				} else if (mCommonMethods.validateUsing_libphonenumber(mCountryCode, etMobileNumber.getText().toString().trim()) == false) {
					new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.create_account_warning_invalidNumber)).show();
				} else {
					// Reads the connection state stored by the last check rather than testing
					// again.
					if (isInternetPresent) {
						if (etSellTo.getText().toString().equals("Dealer")) {
							// Sell-to codes sent to the server are Customer 1, Dealer 2, Admin 3
							// and Myself 4. The number is stored in mUserMobileNumber before the
							// trace task reads it in the background.
							mSellingto = "2";
						} else if (etSellTo.getText().toString().equals("Customer")) {
							mSellingto = "1";
						} else if (etSellTo.getText().toString().equals("Admin")) {
							mSellingto = "3";
						} else if (etSellTo.getText().toString().equals("Myself")) {
							mSellingto = "4";
						}
						mUserMobileNumber = etMobileNumber.getText().toString().trim();
						new TraceMobileNumber().execute();
					} else {
						new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
					}

				}

			}
		});

		/*
		 * Set adapter for Spinner Country Code
		 */

		spCountryCode.setAdapter(new CoutryAdapter(SellingDevice.this, R.layout.list_item_country, countryList));
		try {
			// Preselects a fixed position of countryList; a NullPointerException from this call is
			// ignored.
			spCountryCode.setSelection(107);
		} catch (NullPointerException e) {

		}

		/*
		 * Set adapter for Spinner Sell to
		 */

		spSellTo.setAdapter(new UserTypeAdapter(SellingDevice.this, R.layout.list_item_country, userSellList));
		spSellTo.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The label at the chosen position drives the form. Dealer, Customer and Admin
				// show the name and phone rows with matching hints, Myself hides them, and every
				// choice clears both fields.
				String userTypes = userSellList.get(position).getmStateName();
				isActiveSellto = false;
				// Position 0 is the placeholder, so selecting it leaves the previous sell-to text
				// and user type unchanged.
				if (position != 0) {
					mGlobalData.setUserType(position);
					etSellTo.setText(userTypes);
					if (userTypes.equals("Dealer")) {
						etName.setText("");
						etMobileNumber.setText("");
						rlName.setVisibility(View.VISIBLE);
						rlPhoneNumber.setVisibility(View.VISIBLE);
						etName.setHint(getString(R.string.home_page_dealer_dealer_name));
						etMobileNumber.setHint(getString(R.string.home_page_dealer_dealer_mobile_number));
					} else if (userTypes.equals("Customer")) {
						rlName.setVisibility(View.VISIBLE);
						rlPhoneNumber.setVisibility(View.VISIBLE);
						etName.setText("");
						etMobileNumber.setText("");
						etName.setHint(getString(R.string.home_page_dealer_customer_name));
						etMobileNumber.setHint(getString(R.string.home_page_dealer_customer_mobile_number));
					} else if (userTypes.equals("Admin")) {
						rlName.setVisibility(View.VISIBLE);
						rlPhoneNumber.setVisibility(View.VISIBLE);
						etName.setText("");
						etMobileNumber.setText("");
						etName.setHint(getString(R.string.home_page_admin_customer_name));
						etMobileNumber.setHint(getString(R.string.home_page_dealer_admin_mobile_number));
					} else if (userTypes.equals("Myself")) {
						etName.setText("");
						etMobileNumber.setText("");
						rlName.setVisibility(View.GONE);
						rlPhoneNumber.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		/*
		 * Get From spinner country code
		 */

		spCountryCode.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The stored code has no plus sign but the field shows one: a code of 44 is shown
				// as +44, while mCountryCode keeps 44 for phone validation and the sell request.
				String mCountryCode1 = countryList.get(position).getmCountryCode();
				isActiveCountryCode = false;
				// Position 0 is skipped, which keeps the last chosen code.
				if (position != 0) {
					etCountryCode.setText("+" + mCountryCode1);
					mGlobalData.setCountryCode(position);
					mCountryCode = mCountryCode1;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		// One row is built per device record. A record missing any of the five keys is logged and
		// skipped, and the rows built before it stay.
		for (int i = 0; i < mJSONArray.length(); i++) {
			try {

				String deviceId = mJSONArray.getJSONObject(i).getString(mStartApplication.deviceId);
				String productId = mJSONArray.getJSONObject(i).getString(mStartApplication.productId);
				String modelId = mJSONArray.getJSONObject(i).getString(mStartApplication.modelId);
				String modelName = mJSONArray.getJSONObject(i).getString(mStartApplication.modelName);
				String categoryId = mJSONArray.getJSONObject(i).getString(mStartApplication.categoryId);

				// Caches the record locally: it is added when the database reports no device row
				// for this category and user, and updated otherwise.
				if (DataBaseHelper.isSellingDeviceAvailable(this, categoryId, mUserId) == 0) {
					DataBaseHelper.addCategoryDevices(this, mUserId, categoryId, productId, modelId, deviceId, modelName);
				} else {
					DataBaseHelper.updateCategoryDevices(this, mUserId, categoryId, productId, modelId, deviceId, modelName);
				}

				final View viewChild = LayoutInflater.from(SellingDevice.this).inflate(R.layout.list_item_selling_item, null);
				TextView tvUnsold = (TextView) viewChild.findViewById(R.id.tv_unsold);
				TextView tvDeviceId = (TextView) viewChild.findViewById(R.id.tv_device_id);
				// The id column shows productId, which getCheckedlist later reads back as an
				// integer, so it must parse as one. The unsold column shows deviceId and opens
				// ViewControllerDealer with it as the QrCode extra.
				tvDeviceId.setText(productId);
				tvUnsold.setText(deviceId);
				tvUnsold.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SellingDevice.this, ViewControllerDealer.class);
						intent.putExtra("QrCode", deviceId);
						startActivity(intent);
					}
				});
				lvDevices.addView(viewChild);
			} catch (JSONException e) {
				Log.e("JSONException", e.getMessage());
			}
		}

		btnSell.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCommonMethods.keyboardDisable(SellingDevice.this, v);
				// Refreshes the stored connection state, which both sell paths below read.
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				// Checks run in order: at least one checked device, then a sell-to type. After
				// that comes either the Myself path, which needs no number, or the number, country
				// code, libphonenumber validity and a successful trace. Every passing path asks
				// for confirmation before sending.
				if (getCheckedlist(lvDevices).length() == 0) {
					new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.home_page_dealer_select_device_id)).show();
				} else if (etSellTo.getText().toString().trim().length() == 0) {
					new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_sell_to)).show();
				} else if (etSellTo.getText().toString().equals("Myself")) {
					if (isInternetPresent) {
						final SimpleDialog.Builder view = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
							@Override
							public void onPositiveActionClicked(DialogFragment fragment) {
								super.onPositiveActionClicked(fragment);
								mSellingto = "4";

								mUserMobileNumber = etMobileNumber.getText().toString().trim();
								mUserName = etName.getText().toString().trim();
								// Checked ids are read at confirmation time and kept in
								// jsonProduct for both the request and the later cache cleanup.
								jsonProduct = getCheckedlist(lvDevices);
								new SelltoDevices().execute();

							}

							@Override
							public void onNegativeActionClicked(DialogFragment fragment) {
								super.onNegativeActionClicked(fragment);
							}
						};

						((SimpleDialog.Builder) view).message(getString(R.string.sold_device)).positiveAction(getString(R.string.okCaps)).negativeAction(getString(R.string.cancelCaps));

						DialogFragment question = DialogFragment.newInstance(view);

						question.show(getSupportFragmentManager(), null);
					} else {
						new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
					}
				} else {
					if (etSellTo.getText().toString().equals("Myself")) {

					} else {
						if (etMobileNumber.getText().toString().trim().length() == 0) {
							if (etSellTo.getText().toString().equals("Dealer")) {
								new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_mobile_number_dealer)).show();
							} else if (etSellTo.getText().toString().equals("Admin")) {
								new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_mobile_number_admin)).show();
							} else {
								new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_mobile_number_customer)).show();
							}
						} else if (etCountryCode.getText().toString().trim().length() == 0) {
							if (etSellTo.getText().toString().equals("Dealer")) {
								new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_country_code_dealer)).show();
							} else if (etSellTo.getText().toString().equals("Admin")) {
								new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_country_code_admin)).show();
							} else {
								new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_page_country_code_customer)).show();
							}
						} else if (mCommonMethods.validateUsing_libphonenumber(mCountryCode, etMobileNumber.getText().toString().trim()) == false) {
							new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.create_account_warning_invalidNumber)).show();
						} else if (mErrCode != 200) {
							new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.error_home_invalid_mobile_number)).show();
						} else {
							if (isInternetPresent) {
								final SimpleDialog.Builder view = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
									@Override
									public void onPositiveActionClicked(DialogFragment fragment) {
										super.onPositiveActionClicked(fragment);
										// Maps the label to the sell-to code again, because
										// mSellingto may still hold a value from an earlier trace
										// or another form.
										if (etSellTo.getText().toString().equals("Dealer")) {
											mSellingto = "2";
										} else if (etSellTo.getText().toString().equals("Customer")) {
											mSellingto = "1";
										} else if (etSellTo.getText().toString().equals("Admin")) {
											mSellingto = "3";
										} else if (etSellTo.getText().toString().equals("Myself")) {
											mSellingto = "4";
										}

										mUserName = etName.getText().toString().trim();
										mUserMobileNumber = etMobileNumber.getText().toString().trim();
										jsonProduct = getCheckedlist(lvDevices);
										new SelltoDevices().execute();

									}

									@Override
									public void onNegativeActionClicked(DialogFragment fragment) {
										super.onNegativeActionClicked(fragment);
									}
								};

								((SimpleDialog.Builder) view).message(getString(R.string.sold_device)).positiveAction(getString(R.string.okCaps)).negativeAction(getString(R.string.cancelCaps));

								DialogFragment question = DialogFragment.newInstance(view);

								question.show(getSupportFragmentManager(), null);
							} else {
								new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
							}
						}
					}

				}

			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCommonMethods.keyboardDisable(SellingDevice.this, v);
				// Cancel only hides every category's form; reopening a category rebuilds the form
				// from a fresh device load.
				collapseAll();
			}
		});

		llChildView.addView(viewRoot);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// A successful add in AddUnitDealer collapses the list and reloads the categories,
			// online or offline. Any exception here is only logged.
			if (requestCode == REQUEST_CODE) {
				if (resultCode == RESULT_OK) {
					collapseAll();
					getCategoryDevices();
				}
			}
		} catch (Exception e) {
			Log.e("Exception", e.getMessage());
		}

	}

	/**
	 * Offline counterpart of GetCategories. It reads this user's category list from the database
	 * as a response string and hands it to callbackReturn on the UI thread, so
	 * getSellingCategories parses it like a server reply.
	 */
	private class OffLineGetCategories extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SELLING_CATEGORY;
			mDialog = ProgressUtil.showDialog(SellingDevice.this, getString(R.string.loading_message));
		}

		@Override
		protected String doInBackground(String... params) {
			return DataBaseHelper.getCategoryList(SellingDevice.this, mUserId);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			callbackReturn(result);
		}

	}

	/**
	 * doInBackground returns nothing. The response is expected through the ServiceCallBack
	 * registered in getObjectInitialization, where API_TYPE selects getSellingCategories.
	 */
	private class GetCategories extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SELLING_CATEGORY;
			mDialog = ProgressUtil.showDialog(SellingDevice.this, getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			mServiceConnector.getSellingDevices();
			return null;
		}

	}

	/**
	 * getCheckedlist
	 * 
	 * @param ll
	 * @return checked list
	 */

	private JSONArray getCheckedlist(LinearLayout ll) {
		// Walks the device rows from last to first and collects each checked row's product id as
		// an integer under the productId key. With three rows where the first and third are
		// checked, the array holds the third row's id and then the first's. An empty array means
		// nothing is checked.
		int count = ll.getChildCount();
		JSONArray mJSONArray = new JSONArray();

		for (int i = count - 1; i >= 0; i--) {
			CheckBox cb = (CheckBox) ll.getChildAt(i).findViewById(R.id.cb_unsold);
			TextView tv = (TextView) ll.getChildAt(i).findViewById(R.id.tv_device_id);

			if (cb.isChecked()) {
				try {
					mJSONArray.put(new JSONObject().put(mStartApplication.productId, Integer.valueOf(tv.getText().toString())));
				} catch (JSONException e) {
					Log.e("JSONException", e.getMessage());
				}
			}
		}
		return mJSONArray;
	}

	/**
	 * set categories and fill the details to child view
	 */

	private void setCategories(JSONArray jsonArray) {

		// Rebuilds the category rows from scratch, dropping any open form.
		llCategory.removeAllViews();

		try {
			for (mIndex = 0; mIndex < jsonArray.length(); mIndex++) {
				JSONObject jsonObject = jsonArray.getJSONObject(mIndex);
				final String categoryId = jsonObject.getString(mStartApplication.categoryId);
				final String categoryName = jsonObject.getString(mStartApplication.categoryName);

				// Each category is cached: it is added when the database has no row for its id,
				// and updated otherwise.
				if (DataBaseHelper.isCategoryAvailable(this, categoryId) == 0) {
					DataBaseHelper.addCategory(this, mUserId, categoryId, categoryName);
				} else {
					DataBaseHelper.updateCategory(this, mUserId, categoryId, categoryName);
				}

				final View viewRoot = LayoutInflater.from(SellingDevice.this).inflate(R.layout.list_item_selling_device_category, null);
				RelativeLayout rlcategory = (RelativeLayout) viewRoot.findViewById(R.id.rl_category);
				final ImageView ivCategoryState = (ImageView) viewRoot.findViewById(R.id.iv_category_state);
				final TextView tvCategoryName = (TextView) viewRoot.findViewById(R.id.category_name);
				final LinearLayout llChildView = (LinearLayout) viewRoot.findViewById(R.id.ll_child);
				tvCategoryName.setText(categoryName);

				rlcategory.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int mCount = llChildView.getChildCount();
						Log.i("mCount", "" + mCount);
						Log.i("mCategoryName", mCategoryName);
						// A tap collapses the category only when it has a form, is visible and is
						// the last-opened category by name. Any other tap clears its child area,
						// records it as current and loads its devices, online or from the
						// database.
						if (mCount > 0 && llChildView.getVisibility() == View.VISIBLE && mCategoryName.equals(tvCategoryName.getText().toString())) {
							llChildView.removeAllViews();
							llChildView.setVisibility(View.GONE);
							ivCategoryState.setImageResource(R.drawable.home_dealer_expand);
						} else {
							llChildView.removeAllViews();
							mCategoryName = tvCategoryName.getText().toString();
							mCategoryId = categoryId;
							isInternetPresent = mConnectionDetector.isConnectingToInternet();

							if (isInternetPresent) {
								new GetCategoriesDetails().execute();
							} else {
								new OffLineGetCategoriesDetails().execute();
							}

						}
					}
				});

				llCategory.addView(viewRoot);
			}

		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}
		// Dismisses the category request's loading dialog here, because getSellingCategories
		// dismisses it itself only on its non-200 and error paths.
		mDialog.dismiss();
	}

	/**
	 * show category view
	 */
	private void openCategory(JSONArray mJsonArray) {
		// An empty device list shows a warning instead of opening anything.
		if (mJsonArray.length() > 0) {
			for (int i = 0; i < llCategory.getChildCount(); i++) {
				LinearLayout llChild = (LinearLayout) llCategory.getChildAt(i).findViewById(R.id.ll_child);
				TextView tvCategoryName = (TextView) llCategory.getChildAt(i).findViewById(R.id.category_name);
				ImageView tvCategoryState = (ImageView) llCategory.getChildAt(i).findViewById(R.id.iv_category_state);
				if (tvCategoryName.getText().toString().equals(mCategoryName)) {
					// Setting i to the child count ends the loop after this pass, so only the
					// first row with a matching name gets a form.
					i = llCategory.getChildCount();
					llChild.setVisibility(View.VISIBLE);
					tvCategoryState.setImageResource(R.drawable.home_dealer_collapse);
					addChildView(llChild, mJsonArray);
				}
			}
		} else {
			new AlertDialogView(SellingDevice.this, getString(R.string.warning), getString(R.string.no_selling_device_error)).show();
		}
	}

	private void collapseAll() {
		// Hides every category's child area and resets its icon, without removing the forms
		// already built.
		for (int i = llCategory.getChildCount() - 1; i >= 0; i--) {
			LinearLayout llChild = (LinearLayout) llCategory.getChildAt(i).findViewById(R.id.ll_child);
			ImageView tvCategoryState = (ImageView) llCategory.getChildAt(i).findViewById(R.id.iv_category_state);

			llChild.setVisibility(View.GONE);
			tvCategoryState.setImageResource(R.drawable.home_dealer_expand);
		}
	}

	@Override
	public void callbackReturn(String mResponse) {
		// API_TYPE was set by the task that started the request; a value with no case here is
		// ignored.
		switch (API_TYPE) {
		case API_SELLING_CATEGORY:
			getSellingCategories(mResponse);
			break;
		case API_SELLING_DEVICE:
			getSellingCategoriesDetails(mResponse);
			break;
		case API_SELLING_DEVICE_DETAIL:
			getSellDevices(mResponse);
			break;
		case API_SELLING_DEVICE_TRACE_MOBILE_NUMBER:
			getTraceMobileNumber(mResponse);
			break;
		}

	}

	/**
	 * get Selling Categories and categories devices
	 */

	private void getSellingCategories(String mResponse) {
		try {
			// Expects an object with code, message and data, where data holds a JSON array as a
			// string. Code 200 shows the list and builds the rows; any other code or a parse error
			// shows the message in place of the list.
			JSONObject jsonObject = new JSONObject(mResponse);
			String data;
			int code = jsonObject.getInt(mStartApplication.code);
			String message = jsonObject.getString(mStartApplication.message);
			if (code == 200) {
				tvNoSellingDevices.setVisibility(View.GONE);
				svSellingDevice.setVisibility(View.VISIBLE);
				data = jsonObject.getString(mStartApplication.data);
				JSONArray mJSONArray = new JSONArray(data);
				setCategories(mJSONArray);

			} else if (code == 502) {
				mDialog.dismiss();
				tvNoSellingDevices.setVisibility(View.VISIBLE);
				svSellingDevice.setVisibility(View.GONE);
				tvNoSellingDevices.setText(message);
			} else {
				mDialog.dismiss();
				tvNoSellingDevices.setVisibility(View.VISIBLE);
				svSellingDevice.setVisibility(View.GONE);
				tvNoSellingDevices.setText(message);
			}
		} catch (JSONException e) {
			mDialog.dismiss();
			tvNoSellingDevices.setVisibility(View.VISIBLE);
			svSellingDevice.setVisibility(View.GONE);
			tvNoSellingDevices.setText(e.getMessage());
		}

	}

	private class GetCategoriesDetails extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Routes the response to getSellingCategoriesDetails, which opens the category named
			// by mCategoryName.
			API_TYPE = API_SELLING_DEVICE;
			mDialog = ProgressUtil.showDialog(SellingDevice.this, getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			mServiceConnector.sellingUnits(mUserId, mCategoryId);
			return null;
		}

	}

	private class SelltoDevices extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Routes the response to getSellDevices.
			API_TYPE = API_SELLING_DEVICE_DETAIL;
			mDialog = ProgressUtil.showDialog(SellingDevice.this, getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			// "4" is Myself: name and country code are blanked and the user's own stored mobile
			// number is sent. The country code is blanked only for this request, so mCountryCode
			// keeps the selected country.
			String countryCode = mCountryCode;
			if (mSellingto.equals("4")) {
				mUserName = "";
				countryCode = "";
				mUserMobileNumber = PreferenceConnector.readString(SellingDevice.this, "mobileNumber", "");
			}
			mServiceConnector.getSellingto(mUserId, mSellingto, mUserName, countryCode, mUserMobileNumber, jsonProduct);
			return null;
		}

	}

	private class TraceMobileNumber extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Routes the response to getTraceMobileNumber, which sets mErrCode.
			API_TYPE = API_SELLING_DEVICE_TRACE_MOBILE_NUMBER;
			mDialog = ProgressUtil.showDialog(SellingDevice.this, getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			mServiceConnector.traceMobileNumber(mUserId, mUserMobileNumber, mSellingto);
			return null;
		}

	}

	public void getSellingCategoriesDetails(String mResponse) {
		// Dismisses the dialog first so it closes on every path, including parse errors.
		mDialog.dismiss();
		try {
			// Collapses every category before opening the loaded one, so only one form is visible
			// at a time; non-200 codes and parse errors only show the message.
			collapseAll();
			JSONObject jsonObject = new JSONObject(mResponse);
			String data;
			int code = jsonObject.getInt(mStartApplication.code);
			String message = jsonObject.getString(mStartApplication.message);
			if (code == 200) {

				data = jsonObject.getString(mStartApplication.data);
				JSONArray mJSONArray = new JSONArray(data);
				openCategory(mJSONArray);
			} else if (code == 502) {
				new AlertDialogView(SellingDevice.this, getString(R.string.warning), message).show();
			} else {
				new AlertDialogView(SellingDevice.this, getString(R.string.warning), message).show();
			}
		} catch (JSONException e) {
			new AlertDialogView(SellingDevice.this, getString(R.string.warning), e.getMessage()).show();
		}

	}

	public void getSellDevices(String mResponse) {
		mDialog.dismiss();
		StartApplication application = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(mResponse);
			int code = jsonObject.getInt(mStartApplication.code);
			String message = jsonObject.getString(mStartApplication.message);
			if (code == 200) {

				collapseAll();
				new AlertDialogView(SellingDevice.this, getString(R.string.success), message).show();

				// On success, each sold product id is removed from the local device cache so
				// offline loads no longer list it; on failure the cache is left unchanged.
				for (int i = 0; i < jsonProduct.length(); i++) {
					String productId = jsonProduct.getJSONObject(i).getString(application.productId);
					DataBaseHelper.deleteSellingDevice(SellingDevice.this, mUserId, productId);
				}
			} else if (code == 502) {
				new AlertDialogView(SellingDevice.this, getString(R.string.warning), message).show();
			} else {
				new AlertDialogView(SellingDevice.this, getString(R.string.warning), message).show();
			}
		} catch (JSONException e) {
			new AlertDialogView(SellingDevice.this, getString(R.string.warning), e.getMessage()).show();
		}

	}

	public void getTraceMobileNumber(String mResponse) {
		mDialog.dismiss();
		try {
			Log.e("mResponse", mResponse);
			JSONObject jsonObject = new JSONObject(mResponse);
			String data;
			int code = jsonObject.getInt(mStartApplication.code);
			String message = jsonObject.getString(mStartApplication.message);
			// Recorded before the code is checked, so any non-200 reply also blocks the sell
			// button.
			mErrCode = code;

			if (code == 200) {

				data = jsonObject.getString(mStartApplication.data);
				JSONObject mJsonObject = new JSONObject(data);
				mUserName = mJsonObject.getString(mStartApplication.userName);
				// Writes the traced name into the form of the last-opened category; llChild's
				// first child is the form view added by addChildView.
				for (int i = llCategory.getChildCount() - 1; i >= 0; i--) {
					TextView tvCategoryName = (TextView) llCategory.getChildAt(i).findViewById(R.id.category_name);
					String categoryName = tvCategoryName.getText().toString();
					LinearLayout llChild = (LinearLayout) llCategory.getChildAt(i).findViewById(R.id.ll_child);
					if (categoryName.equals(mCategoryName)) {
						EditText etName = (EditText) llChild.getChildAt(0).findViewById(R.id.et_name);
						etName.setText(mUserName);
					}
				}
			} else {
				// Clear the name for an unknown number
				EditText etName = (EditText) findViewById(R.id.et_name);
				etName.setText("");
				new AlertDialogView(SellingDevice.this, getString(R.string.warning), message).show();
			}
		} catch (JSONException e) {
			// A malformed reply counts as an unverified number.
			mErrCode = 500;
			EditText etName = (EditText) findViewById(R.id.et_name);
			etName.setText("");
			new AlertDialogView(SellingDevice.this, getString(R.string.warning), e.getMessage()).show();
		}

	}

	/**
	 * Offline counterpart of GetCategoriesDetails. It reads this category's devices from the
	 * database and passes the string straight to callbackReturn.
	 */
	private class OffLineGetCategoriesDetails extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SELLING_DEVICE;
			mDialog = ProgressUtil.showDialog(SellingDevice.this, getString(R.string.loading_message));
		}

		@Override
		protected String doInBackground(String... params) {
			return DataBaseHelper.getCategorySellingDevices(SellingDevice.this, mUserId, mCategoryId, mCategoryName);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			callbackReturn(result);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerBaseActivityReceiver in onCreate.
		unRegisterBaseActivityReceiver();
	}
}
