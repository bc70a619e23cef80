/*
 * Drives the membership screen: it loads the subscription, then the plan list, and turns plan
 * actions (purchase, change, pause, cancel) into dialogs and server calls whose callbacks refresh
 * the screen. Startup calls loadSubscription with plan refresh, and its callback fetches plans and
 * only then fills the payment section; later actions reload just the subscription. A plan change
 * runs preview, rules dialog, scheduled-slot check, optional slot removal, then the change
 * request. The fields subscription, paymentMethod and selectedPlanId are written by callbacks and
 * read by later requests, so most actions assume a subscription has already loaded.
 */
package com.ralvenix

import adapters.PlanAdapter
import adapters.RemoveSlotsAdapter
import com.facebook.appevents.AppEventsLogger
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.ralvenix.objects.AutoRes
import com.ralvenix.objects.PlanChangeRes
import com.ralvenix.objects.PlanRes
import com.ralvenix.objects.SubscriptionRes
import com.ralvenix.objects.UserRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import com.ralvenix.databinding.ActivityMembershipBinding
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Calendar
import java.util.Currency
import java.util.HashMap

class MembershipActivity : BaseActivity<ActivityMembershipBinding>() {

	/**
	 * Last subscription parsed by SubscriptionCallback, null until a load succeeds; many methods
	 * unwrap its fields with !!, so they may only run after that load.
	 */
	var subscription: SubscriptionRes? = null
	/**
	 * Provider name copied from the subscription by updatePaymentSection and sent with pause and
	 * cancel requests; it stays empty until a non-cancelled subscription has been shown.
	 */
	private var paymentMethod: String = ""

	/**
	 * Plan chosen for card payment by onPlanEdited; as a lateinit it must be assigned there before
	 * any read.
	 */
	lateinit var planRes: PlanRes.Response
	/**
	 * Id of the pending plan-change request, set by showPlanChangeRequest and sent by the
	 * cancel-request button; it is 0 until a change request has been shown.
	 */
	private var selectedPlanId: Int = 0
	lateinit var mAdapter: PlanAdapter

	/**
	 * Receives the card-payment result: RESULT_OK with data records the purchase, a result code of
	 * -2 closes this screen, and any other result is ignored. It is registered as a field
	 * initializer because activity result launchers must be registered before the activity starts.
	 */
	private val planLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
		if (result.resultCode == RESULT_OK) {
			result.data?.let {
				handlePurchaseSuccess(it)
			}
		} else if (result.resultCode == -2) {
			finish()
		}
	}
	/**
	 * Shared handle for the survey and cancel-reason dialogs; each of those shows replaces the
	 * previous value, and ReasonItemClickListener dismisses whatever it currently holds.
	 */
	lateinit var dialog: AlertDialog

	override fun onInit() {
		hideProgress()
		setupViews()
	}

	override val bindingInflater: (LayoutInflater) -> ActivityMembershipBinding = ActivityMembershipBinding::inflate
	/**
	 * The content stays hidden until PlanListCallback has plans. The first load passes
	 * isRefreshPlans true, so its callback fetches plans rather than the profile; skipPlanRefresh
	 * is read only on the other branch.
	 */
	private fun setupViews() {
		binding.llFullScreen.visibility = View.GONE
		setToolbarTitle(getString(R.string.membership))
		AppUtils.loadSupportIcon(currentActivity(),
			binding.imgSupport
		)

		binding.llContactSupport.setOnClickListener { AppUtils.openSupport(currentActivity()) }
		binding.tvChange.setOnClickListener { openChangeCard() }
		// Withdraws the pending change request using selectedPlanId, which is 0 unless
		// showPlanChangeRequest has run.
		binding.btnCancelRequest.setOnClickListener { selectPlan(selectedPlanId) }

		mAdapter = PlanAdapter(currentActivity())
		binding.rvPlans.adapter = mAdapter

		// onPlanSelected and onPlanPicked both start the change-preview flow, onPlanEdited starts
		// a card payment for that plan, and the options sheet opens only once a subscription
		// exists.
		mAdapter.setListener(object : PlanAdapter.Listener {
			override fun onOptionsClicked(position: Int) {
				if (subscription != null)
					showPlanOptionsSheet()
			}

			override fun onPlanSelected(position: Int) {
				val item = mAdapter.getItem(position)
				changePlanTo(item.id)
			}

			override fun onPlanEdited(position: Int) {
				planRes = mAdapter.getItem(position)
				openCardPayment(planRes.id, planRes.type, planRes.amount)
			}

			override fun onPlanPicked(position: Int) {
				val item = mAdapter.getItem(position)
				changePlanTo(item.id)
			}
		})

		loadSubscription(true, false)
	}


	/**
	 * Bottom sheet of actions for the current subscription; callers must ensure subscription is
	 * non-null, because isPaused and resumeDate are unwrapped with !!.
	 */
	fun showPlanOptionsSheet() {
		val dialog = BottomSheetDialog(this)
		val view = layoutInflater.inflate(R.layout.sheet_plan_options, null)

		val changeCard = view.findViewById<MaterialCardView>(R.id.changeCard)
		val pauseCard = view.findViewById<MaterialCardView>(R.id.pauseCard)
		val cancelCard = view.findViewById<MaterialCardView>(R.id.cancelCard)
		val pauseTitle = view.findViewById<TextView>(R.id.title)
		val pauseSubtitle = view.findViewById<TextView>(R.id.subtitle)

		// Card change is offered only for iCredit subscriptions whose card type is not Debit, the
		// same rule updatePaymentSection applies to tvChange.
		val creditCard = subscription?.providerName == "iCredit"
				&& subscription?.cardType != "Debit"

		changeCard.visibility = if (creditCard) View.VISIBLE else View.GONE

		// While paused, the pause card is disabled, so its click listener does not fire; its texts
		// show the paused months and the resumeDate, parsed as yyyy-MM-dd and shown as dd MMM,
		// yyyy.
		if (subscription?.isPaused!!) {
			pauseCard.isEnabled = false
			pauseCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.light_gray))
			pauseCard.strokeColor = ContextCompat.getColor(this, R.color.gray)

			val pauseText = "${getString(R.string.paused_for)} ${subscription?.pausedDuration} ${getString(R.string.months)}"
			pauseTitle.text = pauseText

			val resumeDate = AppUtils.parseDate(subscription?.resumeDate!!, "yyyy-MM-dd")

			val calendar = Calendar.getInstance()
			calendar.timeInMillis = resumeDate.time

			val resumeLabel = getString(R.string.resume_date)

			val resumeText = "$resumeLabel ${AppUtils.formatDate(calendar.timeInMillis, "dd MMM, yyyy")}"
			pauseSubtitle.text = resumeText
		}

		changeCard.setOnClickListener {
			dialog.dismiss()
			openChangeCard()
		}

		pauseCard.setOnClickListener {
			dialog.dismiss()
			requestPause()
		}

		cancelCard.setOnClickListener {
			dialog.dismiss()
			// An active subscription first gets the pause-instead warning; a paused one goes
			// straight to the cancel checks.
			if (!subscription?.isPaused!!) {
				showCancelWarning()
			} else
				cancelSubscription()
		}

		dialog.setContentView(view)

		// Once shown, the peek height is set to the sheet's measured height, so the collapsed
		// sheet shows every option without dragging; the sheet frame is looked up by the Material
		// design_bottom_sheet id.
		dialog.setOnShowListener {
			val bottomSheet = (it as BottomSheetDialog).findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!
			val parent = bottomSheet.parent as CoordinatorLayout
			val behavior = BottomSheetBehavior.from(bottomSheet)

			behavior.peekHeight = bottomSheet.height
			parent.parent.requestLayout()
		}

		dialog.show()
	}

	/**
	 * Both buttons continue a flow: Continue enters the pause flow and the negative button the
	 * cancel flow, and each still passes the isCancelable check.
	 */
	fun showCancelWarning() {
		val message = getString(R.string.pause_before_cancel)
		MaterialAlertDialogBuilder(currentActivity())
			.setTitle(getString(R.string.pause_membership))
			.setMessage(message)
			.setPositiveButton(getString(R.string.cont)) { _, _ ->
				requestPause()
			}
			.setNegativeButton(getString(R.string.cancel_membership)) { _, _ ->
				cancelSubscription()
			}
			.create()
			.show()
	}

	fun openChangeCard() = AppUtils.launchActivity(this, Intent(currentActivity(), ChangeCardActivity::class.java))

	/**
	 * isRefreshPlans is true only when PlanListCallback calls this, right after it has passed the
	 * subscription to submitPlans, so the adapter update is skipped there. A missing or cancelled
	 * subscription clears the adapter's subscription and hides the change-card link.
	 */
	fun updatePaymentSection(isRefreshPlans: Boolean) {
		if (subscription != null && !subscription?.isCanceled!!) {
			if (!isRefreshPlans) mAdapter.updateSubscription(subscription)

			paymentMethod = subscription?.providerName!!

			val creditCard = paymentMethod == "iCredit"
					&& subscription?.cardType != "Debit"

			binding.tvChange.visibility = if (creditCard) View.VISIBLE else View.GONE

			// The heard-about-us survey opens only when heardAboutUs is 0 and the provider is
			// iCredit or PayPal; it is shown again on every such call while heardAboutUs stays 0.
			if (subscription!!.heardAboutUs == 0 && (paymentMethod == "iCredit" || paymentMethod == "PayPal")) {
				showPaymentMethodDialog()
			}
		} else {
			if (!isRefreshPlans) mAdapter.updateSubscription(null)
			binding.tvChange.visibility = View.GONE
		}
	}

	/**
	 * Sends a PUT for the change request with this id, built from an empty JSON object; a
	 * non-empty response reloads the subscription through RefreshCallback.
	 */
	fun selectPlan(id: Int) {
		try {
			showProgress()

			val requestObject = JSONObject()
			val postBody = RequestBuilder.build(currentActivity(), requestObject)

			ApiClient.put(currentActivity(), postBody, ApiEndpoints.planChangeRequest(id))
				.enqueue(RefreshCallback(currentActivity()))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Any non-empty response calls loadSubscription(false), which with the default skipPlanRefresh
	 * skips the profile fetch and just refreshes the payment section; onError does nothing.
	 */
	inner class RefreshCallback(context: Activity) : ApiCallback(context) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					loadSubscription(false)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {}
		override fun onComplete() { hideProgress() }
	}

	/**
	 * Passes the plan id as planId; the amount and frequency extras must come back in the result
	 * Intent, where handlePurchaseSuccess reads them.
	 */
	fun openCardPayment(paymentMethodId: Int, planType: String, amount: String) {
		val intent = Intent(currentActivity(), CardActivity::class.java)
		intent.putExtra("planId", paymentMethodId)
		intent.putExtra("amount", amount)
		intent.putExtra("frequency", planType)
		planLauncher.launch(intent)
	}

	/**
	 * Reports one purchase to Firebase, to AppsFlyer (a subscribe event with revenue, currency and
	 * frequency, plus a separate purchase event) and to the Facebook logger, then shows the
	 * success dialog. The result Intent must carry amount and frequency, amount must parse as a
	 * BigDecimal such as "49.90", and the currency code must be one Currency.getInstance accepts,
	 * or the method throws before the dialog appears.
	 */
	fun handlePurchaseSuccess(intent: Intent) {
		val bundle = Bundle().apply {
			putString("subscription_type", intent.getStringExtra("frequency"))
		}
		FirebaseAnalytics.getInstance(currentActivity()).logEvent(FirebaseAnalytics.Event.PURCHASE, bundle)

		val params = HashMap<String, Any>()
		params[AFInAppEventParameterName.REVENUE] = intent.getStringExtra("amount")!!
		params[AFInAppEventParameterName.CURRENCY] = AppUtils.getCurrencyCode(currentActivity())
		params[AFInAppEventParameterName.CONTENT_ID] = intent.getStringExtra("frequency")!!
		params["renewal"] = false
		AppsFlyerLib.getInstance().logEvent(currentActivity(), AFInAppEventType.SUBSCRIBE, params)

		val purchaseParams = HashMap<String, Any>()
		purchaseParams["subscription_type"] = intent.getStringExtra("frequency")!!
		AppsFlyerLib.getInstance().logEvent(currentActivity(), "purchase", purchaseParams)

		val tracker = AppEventsLogger.newLogger(currentActivity())
		val currency = Currency.getInstance(AppUtils.getCurrencyCode(currentActivity()))
		tracker.logPurchase(BigDecimal(intent.getStringExtra("amount")!!), currency, bundle)

		showPaymentSuccessDialog(intent.getStringExtra("frequency")!!)
	}

	/**
	 * Asks for a free-text introduction when the profile has none. The positive listener is
	 * replaced after show(), because getButton returns null before then, so an empty answer shows
	 * an error and keeps the dialog open instead of closing it.
	 */
	fun showRetryDialog() {
		val dialogView = LayoutInflater.from(currentActivity()).inflate(R.layout.dialog_other_reason, null, false)
		val introView = dialogView.findViewById<EditText>(R.id.introduction)
		val titleText = dialogView.findViewById<TextView>(R.id.title)
		val hintText = dialogView.findViewById<TextView>(R.id.subtitle)
		val messageText = dialogView.findViewById<TextView>(R.id.description)

		titleText.text = getString(R.string.some_error_occur)
		hintText.text = getString(R.string.please_tell_us_something)
		messageText.text = getString(R.string.we_are_working)

		val dialog = MaterialAlertDialogBuilder(currentActivity())
			.setPositiveButton(getString(R.string.submit), null)
			.setNegativeButton(getString(R.string.skip), null)
			.setView(dialogView)
			.create()

		dialog.show()
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
			if (introView.text.toString().isEmpty()) {
				introView.error = getString(R.string.required)
				introView.requestFocus()
				return@setOnClickListener
			}
			dialog.dismiss()
			val answer = introView.text.toString().trim()
			submitIntroduction(answer)
		}
	}

	/**
	 * Heard-about-us survey: picking a listed reason is handled by ReasonItemClickListener, which
	 * saves its slug and closes this dialog, while typed text confirmed with OK is saved under the
	 * slug OTHER. The dialog goes into the shared field so that listener can dismiss it.
	 */
	fun showPaymentMethodDialog() {
		val dialogView = LayoutInflater.from(currentActivity()).inflate(R.layout.dialog_heard_about, null, false)
		val introView = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.autoCompleteIntroduction)
		val layout = dialogView.findViewById<TextInputLayout>(R.id.dropdown_introduction)

		val slugs = resources.getStringArray(R.array.slug_introduction)
		val displayReasons = resources.getStringArray(R.array.device_introduction)

		val adapter = ArrayAdapter(currentActivity(), R.layout.list_item, displayReasons)
		introView.setAdapter(adapter)

		introView.onItemClickListener = ReasonItemClickListener(displayReasons, introView, slugs, this)

		dialog = MaterialAlertDialogBuilder(currentActivity())
			.setPositiveButton(getString(R.string.okay)) { d, _ ->
				if (introView.text.toString().isEmpty()) {
					return@setPositiveButton
				}
				d.dismiss()
				val value = introView.text.toString().trim()
				saveSurveyAnswer("OTHER", value)
			}
			.setView(dialogView)
			.create()

		dialog.show()
	}

	/**
	 * Posted as multipart form data with a single introduction field; IntroductionCallback stores
	 * a non-empty response as the user_response preference.
	 */
	private fun submitIntroduction(response: String) {
		try {
			val requestObject = RequestBuilder.multipartBuilder(currentActivity())
			requestObject.addFormDataPart("introduction", response)

			ApiClient.post(currentActivity(), requestObject.build(), ApiEndpoints.updateIntroduction())
				.enqueue(IntroductionCallback(currentActivity()))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	inner class IntroductionCallback(context: Activity) : ApiCallback(context) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					AppUtils.savePreference(this@MembershipActivity, "user_response", result)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {}
		override fun onComplete() {}
	}

	private fun loadUserProfile() {
		try {
			ApiClient.get(currentActivity(), ApiEndpoints.userProfile())
				.enqueue(UserCallback(currentActivity()))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Each non-empty profile response is cached under user_response, and an introduction that is
	 * null or empty opens the retry dialog first. If user or studentOptions is missing, the
	 * exception is caught before either step runs.
	 */
	inner class UserCallback(context: Activity) : ApiCallback(context) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					val introduction: CharSequence? = Gson().fromJson(result, UserRes::class.java).user.studentOptions.introduction
					if (introduction.isNullOrEmpty()) {
						showRetryDialog()
					}
					AppUtils.savePreference(this@MembershipActivity, "user_response", result)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {}
		override fun onComplete() { hideProgress() }
	}

	/**
	 * Posts a slug and value pair; callers pass either a listed reason's slug with its display
	 * text or OTHER with free text.
	 */
	fun saveSurveyAnswer(slug: String, value: String) {
		try {
			val requestObject = JSONObject()
			requestObject.put("slug", slug)
			requestObject.put("value", value)
			val postBody = RequestBuilder.build(currentActivity(), requestObject)

			ApiClient.post(currentActivity(), postBody, ApiEndpoints.surveyAnswer())
				.enqueue(EmptyCallback(currentActivity()))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Survey answers need no follow-up, so every outcome is ignored.
	 */
	inner class EmptyCallback(context: Activity) : ApiCallback(context) {
		override fun onSuccess(result: String) {
			try {
				result.length
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {}
		override fun onComplete() {}
	}

	/**
	 * Stores the parsed subscription and toggles the change-request banner, then branches. With
	 * refreshPlans set it loads plans, and PlanListCallback fills the payment section afterwards.
	 * Otherwise it loads the profile unless skipPlanRefresh is set and updates the payment section
	 * at once. Any error falls back to loading plans, so the list still appears without a
	 * subscription. Example: loadSubscription(false) refreshes only the payment section, while
	 * loadSubscription(false, false) also reloads the profile.
	 */
	inner class SubscriptionCallback(context: Activity, private val refreshPlans: Boolean, private val skipPlanRefresh: Boolean) : ApiCallback(context, false) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					subscription = Gson().fromJson(result, SubscriptionRes::class.java)

					if (subscription?.changeRequest != null) {
						binding.llPlanChangeRequest.visibility = View.VISIBLE
						showPlanChangeRequest(subscription?.changeRequest!!)
					} else {
						binding.llPlanChangeRequest.visibility = View.GONE
					}

					if (refreshPlans) {
						loadPlanDetails()
					} else {
						if (!skipPlanRefresh)
							loadUserProfile()
						updatePaymentSection(false)
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {
			loadPlanDetails()
		}
		override fun onComplete() { hideProgress() }
	}

	/**
	 * skipPlanRefresh defaults to true; of the calls with isRefreshPlans false, only the two
	 * result dialogs pass false and so also reload the profile.
	 */
	fun loadSubscription(isRefreshPlans: Boolean, skipPlanRefresh: Boolean = true) {
		try {
			showProgress()
			val postBody = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.subscription())
			ApiClient.get(currentActivity(), postBody.toString())
				.enqueue(SubscriptionCallback(currentActivity(), isRefreshPlans,skipPlanRefresh))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Fills the pending-change banner and records its id for the cancel-request button; the
	 * effective date is the subscription's endDate, so subscription must already hold this
	 * response, which SubscriptionCallback ensures.
	 */
	fun showPlanChangeRequest(changeRequest: PlanChangeRes) {
		this.selectedPlanId = changeRequest.planChange.id
		binding.tvNewPlanName.text = String.format(getString(R.string.membership_changed_to_plan), changeRequest.newPlan.name.toString())
		val parsedDate = AppUtils.parseDate(subscription?.endDate!!, "yyyy-MM-dd")
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = parsedDate.time
		binding.tvTakeEffect.text = String.format(getString(R.string.on_s), AppUtils.formatDate(calendar.timeInMillis, "dd MMM, yyyy"))
	}

	/**
	 * Each plan's amount comes from the price field that matches the device currency symbol: ₪
	 * picks ils, zł picks pln, and anything else picks usd. The symbol is also stored on each plan
	 * before the list goes to the adapter with the current subscription, and only here does the
	 * screen become visible.
	 */
	inner class PlanListCallback(context: Activity) : ApiCallback(context) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					val planRes = Gson().fromJson(result, PlanRes::class.java)
					binding.llFullScreen.visibility = View.VISIBLE

					val symbol = AppUtils.getCurrencySymbol(this@MembershipActivity)

					for (i in planRes.data.indices) {
						planRes.data[i].currencySymbol = symbol
						val price = when (symbol) {
							"₪" -> planRes.data[i].price.ils
							"zł" -> planRes.data[i].price.pln
							else -> planRes.data[i].price.usd
						}
						planRes.data[i].amount = price
					}

					mAdapter.submitPlans(planRes.data, subscription)

					updatePaymentSection(true)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {}
		override fun onComplete() { hideProgress() }
	}

	fun loadPlanDetails() {
		try {
			showProgress()
			val postBody = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.plans())
			ApiClient.get(currentActivity(), postBody.toString())
				.enqueue(PlanListCallback(currentActivity()))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Result dialog shared by cancel (layout's default text) and pause (text replaced). Only its
	 * button closes it; the button reloads the subscription and profile and sends a local
	 * update_profile broadcast.
	 */
	fun showCancelResultDialog(isPaused: Boolean) {
		val dialogView = LayoutInflater.from(currentActivity()).inflate(R.layout.dialog_cancel_result, null, false)
		val titleText = dialogView.findViewById<TextView>(R.id.title)
		val messageText = dialogView.findViewById<TextView>(R.id.message)

		if (isPaused) {
			titleText.text = getString(R.string.success_paused)
			messageText.text = getString(R.string.success_paused_message)
		}

		val dialog = MaterialAlertDialogBuilder(currentActivity())
			.setCancelable(false)
			.setPositiveButton(getString(R.string.i_understand)) { d, _ ->
				d.dismiss()
				loadSubscription(isRefreshPlans = false, skipPlanRefresh = false)
				LocalBroadcastManager.getInstance(currentActivity())
					.sendBroadcast(Intent("update_profile"))
			}
			.setView(dialogView)
			.create()

		dialog.show()
		dialog.setCanceledOnTouchOutside(false)
	}

	/**
	 * Displays the segment after the first underscore of the frequency, so the frequency must
	 * contain one.
	 */
	fun showPaymentSuccessDialog(duration: String) {
		val dialogView = LayoutInflater.from(currentActivity()).inflate(R.layout.dialog_pause_result, null, false)
		val messageText = dialogView.findViewById<TextView>(R.id.success_message)
		val formattedDuration = duration.split("_")[1]
		val messageFormat = getString(R.string.pause_result_message_s_months)
		messageText.text = String.format(messageFormat, formattedDuration)

		val dialog = MaterialAlertDialogBuilder(currentActivity())
			.setCancelable(false)
			.setPositiveButton(getString(R.string.i_understand)) { d, _ ->
				d.dismiss()
				loadSubscription(isRefreshPlans = false, skipPlanRefresh = false)
				LocalBroadcastManager.getInstance(currentActivity())
					.sendBroadcast(Intent("update_profile"))
			}
			.setView(dialogView)
			.create()

		dialog.show()
		dialog.setCanceledOnTouchOutside(false)
	}

	/**
	 * Pausing, like cancelling, is allowed only when AppUtils.isCancelable accepts the
	 * subscription's createdAt; otherwise a notice dialog is shown in place of the duration
	 * picker.
	 */
	fun requestPause() {
		if (!AppUtils.isCancelable(subscription?.createdAt!!)) {
			val message = getString(R.string.pause_plan_notice)
			showMessageDialog(message)
			return
		}
		showPauseDurationDialog()
	}

	/**
	 * The pause is measured from the subscription's endDate. The resume text starts at one month
	 * to match spinner position 0, and DurationItemSelectedListener rewrites it on selection. The
	 * selected item's display string itself becomes the pauseDuration sent to the server.
	 */
	fun showPauseDurationDialog() {
		val inflater = LayoutInflater.from(currentActivity())
		val dialogView = inflater.inflate(R.layout.dialog_pause_membership, null, false)

		val startDateText = dialogView.findViewById<TextView>(R.id.startDate)
		val resumeDateText = dialogView.findViewById<TextView>(R.id.endDate)
		val pauseMessageText = dialogView.findViewById<TextView>(R.id.pauseMessage)

		val spinner = dialogView.findViewById<Spinner>(R.id.durationSpinner)
		spinner.adapter = ArrayAdapter.createFromResource(this, R.array.durations, R.layout.spinner_dropdown_item)

		val startDateRef = AppUtils.parseDate(subscription?.endDate!!, "yyyy-MM-dd")
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = startDateRef.time
		startDateText.text = AppUtils.formatDate(calendar.timeInMillis, "dd MMM, yyyy")

		calendar.add(Calendar.MONTH, 1)
		resumeDateText.text = "${getString(R.string.resume_date)} ${AppUtils.formatDate(calendar.timeInMillis, "dd MMM, yyyy")}"

		spinner.onItemSelectedListener = DurationItemSelectedListener(pauseMessageText, this, startDateRef, resumeDateText)

		val dialog = MaterialAlertDialogBuilder(currentActivity())
			.setView(dialogView)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.cont)) { _, _ ->
				showPauseConfirmDialog(spinner.selectedItem as String)
			}
			.setNegativeButton(getString(R.string.cancel)) { d, _ ->
				d.dismiss()
			}
			.create()

		dialog.show()
	}

	fun showPauseConfirmDialog(duration: String) {
		MaterialAlertDialogBuilder(currentActivity())
			.setTitle(getString(R.string.confirm))
			.setMessage(getString(R.string.pause_confirm_message))
			.setPositiveButton(getString(R.string.pause)) { _, _ ->
				pauseSubscription(duration)
			}
			.setNegativeButton(getString(R.string.cancel)) { d, _ -> d.dismiss() }
			.create()
			.show()
	}

	/**
	 * Sends the provider captured by updatePaymentSection with the chosen duration; a non-empty
	 * response shows the paused result dialog.
	 */
	fun pauseSubscription(duration: String) {
		try {
			showProgress()

			val params = JSONObject()
			params.put("paymentMethod", paymentMethod)
			params.put("pauseDuration", duration)
			val postBody = RequestBuilder.build(currentActivity(), params)

			ApiClient.post(currentActivity(), postBody, ApiEndpoints.pauseSubscription())
				.enqueue(PauseSuccessCallback(currentActivity()))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Same createdAt check as requestPause, with the cancel-specific notice.
	 */
	fun cancelSubscription() {
		if (!AppUtils.isCancelable(subscription?.createdAt!!)) {
			val message = getString(R.string.cancel_plan_notice)
			showMessageDialog(message)
			return
		}
		showCancelDialog()
	}

	/**
	 * Collects a required cancellation reason, and the negative button only shows the support
	 * notice. The positive listener is replaced after show() so an empty reason keeps the dialog
	 * open, while a filled one moves on to the confirmation.
	 */
	fun showCancelDialog() {
		val dialogView = LayoutInflater.from(currentActivity()).inflate(R.layout.dialog_other_reason, null, false)
		val introView = dialogView.findViewById<EditText>(R.id.introduction)

		dialog = MaterialAlertDialogBuilder(currentActivity())
			.setPositiveButton(getString(R.string.cancel_membership), null)
			.setNegativeButton(getString(R.string.learn_about_pause), object : DialogInterface.OnClickListener {
				override fun onClick(dialog: DialogInterface, which: Int) {
					showSupportNotice()
				}
			})
			.setView(dialogView)
			.create()

		dialog.show()
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
			if (introView.text.toString().isEmpty()) {
				introView.error = getString(R.string.required)
				introView.requestFocus()
				return@setOnClickListener
			}
			dialog.dismiss()
			val reason = introView.text.toString().trim()
			showCancelReasonDialog(reason)
		}
	}

	fun showMessageDialog(message: String) {
		MaterialAlertDialogBuilder(currentActivity())
			.setMessage(message)
			.setPositiveButton(getString(R.string.okay)) { _, _ -> }
			.create()
			.show()
	}

	fun showSupportNotice() {
		MaterialAlertDialogBuilder(currentActivity())
			.setMessage(getString(R.string.notice_support_team))
			.setPositiveButton(getString(R.string.okay)) { _, _ -> }
			.create()
			.show()
	}

	/**
	 * Final confirmation; only OK sends the cancellation with the reason.
	 */
	fun showCancelReasonDialog(reason: String) {
		MaterialAlertDialogBuilder(currentActivity())
			.setTitle(getString(R.string.confirm))
			.setMessage(getString(R.string.sorry_to_hear_this))
			.setPositiveButton(getString(R.string.ok)) { _, _ ->
				cancelSubscriptionWithReason(reason)
			}
			.setNegativeButton(getString(R.string.cancel)) { d, _ -> d.dismiss() }
			.create()
			.show()
	}

	/**
	 * Posts the provider and reason; CancelCallback handles the response.
	 */
	fun cancelSubscriptionWithReason(reason: String) {
		try {
			showProgress()
			val params = JSONObject()
			params.put("paymentMethod", paymentMethod)
			params.put("reason", reason)
			val postBody = RequestBuilder.build(currentActivity(), params)

			ApiClient.post(currentActivity(), postBody, ApiEndpoints.cancelSubscription())
				.enqueue(CancelCallback(currentActivity()))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * On a non-empty response, logs subscription_cancelled to Firebase, AppsFlyer and the Facebook
	 * logger, then shows the cancel variant of the result dialog.
	 */
	inner class CancelCallback(context: Activity) : ApiCallback(context) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					FirebaseAnalytics.getInstance(this@MembershipActivity).logEvent("subscription_cancelled", null)
					AppsFlyerLib.getInstance().logEvent(this@MembershipActivity, "subscription_cancelled", null)
					AppEventsLogger.newLogger(this@MembershipActivity).logEvent("subscription_cancelled", null)
					showCancelResultDialog(false)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {}
		override fun onComplete() { hideProgress() }
	}

	/**
	 * Reuses the result dialog with the paused wording.
	 */
	inner class PauseSuccessCallback(context: Activity) : ApiCallback(context) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					showCancelResultDialog(true)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {}
		override fun onComplete() { hideProgress() }
	}

	/**
	 * Asks the server to preview switching this subscription to planId, and the preview drives the
	 * rules dialog. With a null subscription the subscription_id key is left out, because
	 * JSONObject.put with a null value removes the mapping.
	 */
	fun changePlanTo(planId: Int) {
		try {
			showProgress()
			val requestObject = JSONObject()
			requestObject.put("subscription_id", subscription?.id)
			requestObject.put("to_plan_id", planId)
			val postBody = RequestBuilder.build(currentActivity(), requestObject)

			ApiClient.post(currentActivity(), postBody, ApiEndpoints.planChangePreview())
				.enqueue(PlanChangePreviewCallback(currentActivity()))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Errors are shown as a message dialog built from the response by AppUtils.getErrorMessage.
	 */
	inner class PlanChangePreviewCallback(context: Activity) : ApiCallback(context, false) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					val planChangeRes = Gson().fromJson(result, PlanChangeRes::class.java)
					showPlanChangeDetails(planChangeRes!!)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {
			val errorMessage = AppUtils.getErrorMessage(this@MembershipActivity, result)
			showMessageDialog(errorMessage)
		}
		override fun onComplete() { hideProgress() }
	}

	/**
	 * Fills the rules dialog from the preview. changeType upgrade keeps both effect options and
	 * starts with immediateEffect true; any other type counts as a downgrade, hides the remove
	 * option and dividers, and starts with false.
	 */
	fun showPlanChangeDetails(planChangeRes: PlanChangeRes) {
		val dialogView = LayoutInflater.from(currentActivity()).inflate(R.layout.dialog_plan_rules, null, false)
		val dateText = dialogView.findViewById<TextView>(R.id.date)
		val titleText = dialogView.findViewById<TextView>(R.id.title)
		val newPlanIdentifierText = dialogView.findViewById<TextView>(R.id.new_Plan_identifier)
		val oldPlanPriceText = dialogView.findViewById<TextView>(R.id.old_plan_price)
		val oldPlanCostText = dialogView.findViewById<TextView>(R.id.old_plan_cost)
		val newPlanPriceText = dialogView.findViewById<TextView>(R.id.new_plan_price)
		val newPlanCostText = dialogView.findViewById<TextView>(R.id.new_plan_cost)
		val totalCostText = dialogView.findViewById<TextView>(R.id.total_cost)
		val warningRemainingDaysText = dialogView.findViewById<TextView>(R.id.warning_remaining_days)
		val rulesTitleText = dialogView.findViewById<TextView>(R.id.rules_title)
		val rulesDescriptionText = dialogView.findViewById<TextView>(R.id.rules_description)
		val retainContainer = dialogView.findViewById<View>(R.id.retain_container)
		val removeContainer = dialogView.findViewById<View>(R.id.remove_container)
		val divider1 = dialogView.findViewById<View>(R.id.divider1)
		val divider2 = dialogView.findViewById<View>(R.id.divider2)
		val imgRetain = dialogView.findViewById<ImageView>(R.id.img_retain)
		val imgRemove = dialogView.findViewById<ImageView>(R.id.img_remove)

		var immediateEffect = true

		if (planChangeRes.planChange.changeType == "upgrade") {
			titleText.text = getString(R.string.upgrade_membership)
			rulesTitleText.text = getString(R.string.upgrade_impact)
			rulesDescriptionText.text = getString(R.string.upgrade_terms)
		} else {
			immediateEffect = false
			removeContainer.visibility = View.GONE
			divider1.visibility = View.GONE
			divider2.visibility = View.GONE
			titleText.text = getString(R.string.downgrade_membership)
			rulesTitleText.text = getString(R.string.downgrade_impact)
			rulesDescriptionText.text = getString(R.string.downgrade_terms)
		}

		if (immediateEffect) {
			imgRetain.setImageResource(R.drawable.ic_check_solid)
			imgRemove.setImageResource(R.drawable.ic_check_empty)
		} else {
			imgRemove.setImageResource(R.drawable.ic_check_solid)
			imgRetain.setImageResource(R.drawable.ic_check_empty)
		}

		val newPlanMessage = getString(R.string.membership_changed_to_plan)
		newPlanIdentifierText.text = String.format(newPlanMessage, planChangeRes.newPlan.name.toString())

		// Uses the same currency mapping as the plan list, applied to the new plan, the current
		// plan and the price difference.
		val symbol = AppUtils.getCurrencySymbol(currentActivity())
		val newPrice = when (symbol) {
			"₪" -> planChangeRes.newPlan.price.ils
			"zł" -> planChangeRes.newPlan.price.pln
			else -> planChangeRes.newPlan.price.usd
		}

		val oldPrice = if (symbol == "₪") planChangeRes.currentPlan.price.ils else if (symbol == "zł") planChangeRes.currentPlan.price.pln else planChangeRes.currentPlan.price.usd
		val oldCost = if (symbol == "₪") planChangeRes.planChange.priceDifferences.ils else if (symbol == "zł") planChangeRes.planChange.priceDifferences.pln else planChangeRes.planChange.priceDifferences.usd

		// zł is written after the amount and other symbols before it, so 49 shows as 49zł or ₪49.
		if (symbol == "zł") {
			oldPlanPriceText.text = "${newPrice}${symbol}"
			newPlanPriceText.text = "${newPrice}${symbol}"
			oldPlanCostText.text = "-${oldPrice}${symbol}"
			newPlanCostText.text = "${oldCost}${symbol}"
			totalCostText.text = "${oldCost}${symbol}"
		} else {
			oldPlanPriceText.text = "${symbol}${newPrice}"
			newPlanPriceText.text = "${symbol}${newPrice}"
			oldPlanCostText.text = "-${symbol}${oldPrice}"
			newPlanCostText.text = "${symbol}${oldCost}"
			totalCostText.text = "${symbol}${oldCost}"
		}

		// Both the date line and the warning text use the subscription's endDate.
		val _newDate = AppUtils.parseDate(subscription?.endDate!!, "yyyy-MM-dd")
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = _newDate.time

		val endDate = AppUtils.formatDate(calendar.timeInMillis, "dd MMM, yyyy")
		dateText.text = endDate
		// highlight the date when it is less than a week away
		if ((calendar.timeInMillis - System.currentTimeMillis()) < 604800000L) {
			// The threshold is 7 × 24 × 3600 × 1000 = 604800000 ms; an endDate already in the past
			// gives a negative difference and is highlighted too.
			dateText.setTextColor(ContextCompat.getColor(currentActivity(), R.color.red))
		}

		val remainingDaysFormat = getString(R.string.and_current_plan_will_remain_active_until_xs)
		val billingDateStr = AppUtils.formatDate(calendar.timeInMillis, "dd MMM, yyyy")
		warningRemainingDaysText.text = String.format(remainingDaysFormat, billingDateStr)

		// These listeners change the captured immediateEffect var, and the Proceed lambda reads it
		// only when pressed, so the last container tapped decides the value sent.
		removeContainer.setOnClickListener {
			immediateEffect = true
			imgRetain.setImageResource(R.drawable.ic_check_solid)
			imgRemove.setImageResource(R.drawable.ic_check_empty)
			divider1.visibility = View.VISIBLE
			divider2.visibility = View.VISIBLE
		}
		retainContainer.setOnClickListener {
			immediateEffect = false
			imgRemove.setImageResource(R.drawable.ic_check_solid)
			imgRetain.setImageResource(R.drawable.ic_check_empty)
			divider1.visibility = View.GONE
			divider2.visibility = View.GONE
		}

		val dialog = MaterialAlertDialogBuilder(currentActivity())
			.setView(dialogView)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.proceed)) { _, _ ->
				fetchPlanChange(planChangeRes, immediateEffect)
			}
			.setNegativeButton(getString(R.string.back)) { d, _ ->
				d.dismiss()
			}
			.create()

		dialog.show()
		dialog.setCanceledOnTouchOutside(false)
	}

	/**
	 * Fetches the user's auto-scheduled slots before committing, so SlotCheckCallback can ask for
	 * removals when the new plan allows fewer.
	 */
	private fun fetchPlanChange(planChangeRes: PlanChangeRes, immediateEffect: Boolean) {
		try {
			showProgress()
			val postBody = RequestBuilder.buildUrl(currentActivity(), ApiEndpoints.autoSchedule())
			ApiClient.get(currentActivity(), postBody.toString())
				.enqueue(SlotCheckCallback(currentActivity(), planChangeRes, immediateEffect))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * An empty schedule, no excess slots, or an error all go straight to changePlan.
	 */
	inner class SlotCheckCallback(context: Activity, private val planChange: PlanChangeRes, private val immediateEffect: Boolean) : ApiCallback(context, false) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					val autoResponse = Gson().fromJson(result, AutoRes::class.java)!!
					if (autoResponse.autoScheduleData.isNotEmpty()) {
						// allowedSlots is the number after the underscore in the new plan's type,
						// and one more slot than that is kept. Example: 10 scheduled slots with an
						// allowance of 4 give 10 - (4 + 1) = 5 to remove; 5 or fewer slots give 0
						// or less and skip the dialog.
						val allowedSlots = planChange.newPlan.type.split('_')[1].toInt()
						val removableSlots = autoResponse.autoScheduleData.size - (allowedSlots + 1)
						if (removableSlots > 0) {
							showRemoveSlotsDialog(autoResponse.autoScheduleData, planChange, immediateEffect, removableSlots)
						} else {
							changePlan(planChange, immediateEffect)
						}
					} else {
						changePlan(planChange, immediateEffect)
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {
			changePlan(planChange, immediateEffect)
		}
		override fun onComplete() {
			try {
				hideProgress()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Lists the scheduled slots, and RemoveSlotsListener marks rows in the adapter. Proceed is
	 * replaced after show() so it closes only once at least removableSlots rows are marked: with 5
	 * required, marking 3 shows a toast and keeps the dialog open. The marked slots then go to
	 * changePlan.
	 */
	fun showRemoveSlotsDialog(autoScheduleData: List<AutoRes.AutoScheduleData?>, planChange: PlanChangeRes, immediateEffect: Boolean, removableSlots: Int) {
		val dialogView = LayoutInflater.from(currentActivity()).inflate(R.layout.dialog_remove_slots, null, false)
		val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
		val messageText = dialogView.findViewById<TextView>(R.id.subtitle)

		val messageFormat = getString(R.string.your_plan_supports_only_xs_posts_per_month)
		messageText.text = String.format(messageFormat, removableSlots.toString())

		val adapter = RemoveSlotsAdapter(currentActivity())
		recyclerView.adapter = adapter
		adapter.setListener(RemoveSlotsListener(adapter))
		adapter.submitList(autoScheduleData)

		val dialog = MaterialAlertDialogBuilder(currentActivity())
			.setPositiveButton(getString(R.string.proceed), null)
			.setNegativeButton(getString(R.string.back), null)
			.create()

		dialog.setView(dialogView)
		dialog.show()

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
			AppLogger.log("mAdapter.getRemovedCount()", "" + adapter.getRemovedCount())
			AppLogger.log("removableSlots", "" + removableSlots)

			if (adapter.getRemovedCount() >= removableSlots) {
				dialog.dismiss()
				changePlan(planChange, immediateEffect, adapter.getRemovedSlots())
			} else {
				val msg = getString(R.string.select_xs_item_to_remove)
				val formatted = String.format(msg, removableSlots.toString())
				AppUtils.showToast(this, formatted)
			}
		}

		// Back only closes the dialog, and no change is sent.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
			dialog.dismiss()
		}
	}

	/**
	 * Commits the change. A null removedSlots leaves slots_to_delete out of the request, because
	 * JSONObject.put removes a key given null. A non-empty response makes ReloadCallback reload
	 * the subscription without the profile.
	 */
	fun changePlan(planChange: PlanChangeRes, immediateEffect: Boolean, removedSlots: JSONArray? = null) {
		try {
			showProgress()
			val requestObject = JSONObject()
			requestObject.put("slots_to_delete", removedSlots)
			requestObject.put("immediate_effect", immediateEffect)
			requestObject.put("subscription_id", subscription?.id)
			requestObject.put("to_plan_id", planChange.newPlan.id)
			val postBody = RequestBuilder.build(currentActivity(), requestObject)
			AppLogger.log("removed_slots", Gson().toJson(removedSlots))

			ApiClient.post(currentActivity(), postBody, ApiEndpoints.changePlan())
				.enqueue(ReloadCallback(currentActivity()))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	inner class ReloadCallback(context: Activity) : ApiCallback(context) {
		override fun onSuccess(result: String) {
			try {
				if (result.isNotEmpty()) {
					loadSubscription(false)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		override fun onError(result: String, code: Int) {}
		override fun onComplete() { hideProgress() }
	}
}
