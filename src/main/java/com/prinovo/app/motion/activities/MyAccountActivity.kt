/*
 * Shows the signed-in account, the license list and the billing status, and lets the user sign in
 * or out, open the ticket history and ask for a throttled refresh. Firebase auth listeners drive
 * the account views and ticket subscription while the activity is started. A BillingObserver
 * rebuilds the status area from each PurchaseState. A network callback toggles the no-connection
 * banner. The ticket reaches the list through setTicket, called on sign-out and by TicketManager
 * through onHiddenChanged. Listeners added in onCreate and onStart are removed in onDestroy and
 * onStop.
 */
package com.prinovo.app.motion.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.account.LicenseManager
import com.prinovo.account.QueryState
import com.prinovo.account.SKUTicket
import com.prinovo.account.clearAndRefreshIAPStatus
import com.prinovo.account.initIap
import com.prinovo.account.resetBilling
import com.prinovo.account.retryAllFailedIAPTasks
import app.account.billing.AccountManager
import app.account.billing.addObserver
import app.account.billing.formatError
import app.account.billing.removeObserver
import app.account.billing.BillingObserver
import app.account.billing.PurchaseState
import com.prinovo.motioz.R.id as ViewIds
import refresh.RefreshThrottle
import app.history.HistoryFragment
import app.net.isNetworkConnected
import app.tickets.HiddenChangeListener
import app.tickets.TicketManager
import com.prinovo.motioz.R
import signin.checkNetworkAndSignIn
import signin.handleSignInResult
import signin.signOut
import com.prinovo.widget.ActionPopup
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration

class MyAccountActivity : AppCompatActivity(), HiddenChangeListener {



    /**
     * Removed and cleared each time updateAccountUi runs, on both the signed-in and the signed-out
     * path.
     */
    private var ticketRegistration : ListenerRegistration? = null
    /**
     * Last ticket applied by setTicket; it is also passed into each new LicenseAdapter built on a
     * successful query.
     */
    private var ticket : SKUTicket? = null
    /**
     * Kept so onDestroy can unregister the callback registered in onCreate.
     */
    private var connectivityManager : ConnectivityManager? = null

    // The same listener instances are added in onStart and removed in onStop
    private val accountUiListener = FirebaseAuth.AuthStateListener { auth -> updateAccountUi(auth) }
    private val accountManagerListener = FirebaseAuth.AuthStateListener { auth -> AccountManager.onAuthStateChanged(auth) }
    private val ticketSubscribeListener = FirebaseAuth.AuthStateListener { auth -> TicketManager.subscribe(auth) }

    /**
     * Each callback does its view work inside runOnUiThread, because the views may only be touched
     * on the UI thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread {
                findViewById<TextView>(ViewIds.noConnectionBanner).setVisibility(View.INVISIBLE)
            }
        }

        override fun onLost(network: Network) {
            runOnUiThread {
                val recyclerView = findViewById<RecyclerView>(ViewIds.licenseList)
                val adapter = recyclerView?.getAdapter()
                // With no adapter, or an empty one, the count is 0 and the banner is left as it
                // was; only a list that has rows shows it.
                val licenses = adapter?.itemCount ?: 0
                if (licenses > 0) {
                    findViewById<TextView>(ViewIds.noConnectionBanner).setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Switches between two view groups, the signed-out prompt and the account details, from
     * auth.currentUser.
     */
    private fun updateAccountUi(auth : FirebaseAuth){
        val user = auth.currentUser

        if (user == null){
            findViewById<TextView>(ViewIds.accountNameText).setText("")
            findViewById<TextView>(ViewIds.accountDetailText).setText("")
            for (view in listOf<View>(
                findViewById<ImageView>(ViewIds.signedOutImage),
                findViewById<TextView>(ViewIds.signedOutTitle),
                findViewById<TextView>(ViewIds.signedOutMessage),
                findViewById<Button>(ViewIds.signInButton)
            )){
                view.setVisibility(View.VISIBLE)
            }
            for (view in listOf<View>(
                findViewById<TextView>(ViewIds.accountNameText),
                findViewById<TextView>(ViewIds.accountDetailText),
                findViewById<SimpleDraweeView>(ViewIds.accountImage),
                findViewById<Button>(ViewIds.signOutButton)
            )){
                view.setVisibility(View.GONE)
            }
            // The cast selects the String overload of setImageURI, so the image is cleared.
            findViewById<SimpleDraweeView>(ViewIds.accountImage).setImageURI(null as String?)
            ticketRegistration?.remove()
            ticketRegistration = null
            // Returns early without touching the list if the current ticket or its count is
            // already null.
            setTicket(null)
        }
        else {
            // Any earlier registration is dropped before the signed-in views are filled.
            ticketRegistration?.remove()
            ticketRegistration = null
            for (view in listOf<View>(
                findViewById<ImageView>(ViewIds.signedOutImage),
                findViewById<TextView>(ViewIds.signedOutTitle),
                findViewById<TextView>(ViewIds.signedOutMessage),
                findViewById<Button>(ViewIds.signInButton)
            )){
                view.setVisibility(View.GONE)
            }
            for (view in listOf<View>(
                findViewById<TextView>(ViewIds.accountNameText),
                findViewById<TextView>(ViewIds.accountDetailText),
                findViewById<SimpleDraweeView>(ViewIds.accountImage),
                findViewById<Button>(ViewIds.signOutButton)
            )){
                view.setVisibility(View.VISIBLE)
            }
            // A missing name or email is shown as the literal text "(null)".
            findViewById<TextView>(ViewIds.accountNameText).setText(user.displayName ?: "(null)")
            findViewById<TextView>(ViewIds.accountDetailText).setText(user.email ?: "(null)")
            findViewById<SimpleDraweeView>(ViewIds.accountImage).setImageURI(user.photoUrl, null)


        }
    }

    /**
     * Detects a change by comparing counts only. For example, an old count of 3 and a new count of
     * 3 return at once, and the stored object is not replaced. Otherwise it stores the ticket,
     * gives it to the list's adapter and redraws the list.
     */
    private fun setTicket(ticket : SKUTicket?) {
        if (this.ticket?.count == ticket?.count)
            return // no change
        this.ticket = ticket

        val recyclerView = findViewById<RecyclerView>(ViewIds.licenseList)
        val adapter = recyclerView?.getAdapter()
        // Only a LicenseAdapter takes the ticket; any other adapter is still notified, and with no
        // adapter nothing happens.
        if (adapter is LicenseAdapter)
            adapter.ticket = this.ticket
        adapter?.notifyDataSetChanged()
    }

    /**
     * Ignores the hidden flag and always pulls the current ticket from TicketManager.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        setTicket(TicketManager.skuTicket)
    }



    /**
     * On each state change, calls initIap, hides every status view, and then shows only the views
     * for the current query state.
     */
    private val billingManagerListener = object : BillingObserver {
        override fun onPurchaseStateChanged(purchaseState: PurchaseState) {
            initIap()
            findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.INVISIBLE)
            findViewById<TextView>(ViewIds.failureTitle).setVisibility(View.INVISIBLE)
            findViewById<TextView>(ViewIds.failureMessage).setVisibility(View.INVISIBLE)
            findViewById<Button>(ViewIds.retryButton).setVisibility(View.INVISIBLE)
            findViewById<RecyclerView>(ViewIds.licenseList).setVisibility(View.INVISIBLE)
            findViewById<TextView>(ViewIds.failureDetail).setVisibility(View.INVISIBLE)
            findViewById<AppCompatImageView>(ViewIds.noConnectionImage).setVisibility(View.INVISIBLE)
            findViewById<TextView>(ViewIds.noConnectionMessage).setVisibility(View.INVISIBLE)
            when(purchaseState.queryState){
                QueryState.Busy -> {
                    findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.GONE)
                }
                // A failed query shows the error details when a network is available, and the
                // no-connection page when it is not.
                QueryState.Failed -> {
                    if (isNetworkConnected(this@MyAccountActivity)) {
                        val pm = packageManager
                        var appInfo : ApplicationInfo? = null
                        try {
                            // Looks up the label of the installed store app. Any throwable leaves
                            // appInfo null, so the message falls back to the literal name below.
                            appInfo = pm.getApplicationInfo("com.android.vending", PackageManager.GET_META_DATA)
                        } catch (throwable : Throwable){}
                        val appName : CharSequence? = if (appInfo != null) pm.getApplicationLabel(appInfo) else null

                        findViewById<TextView>(ViewIds.failureMessage).setText(resources.getString(R.string.pstask_fail_message, appName ?: "Play Store"))
                        findViewById<TextView>(ViewIds.failureDetail).setText(purchaseState.formatError(this@MyAccountActivity))
                        findViewById<TextView>(ViewIds.failureTitle).setVisibility(View.VISIBLE)
                        findViewById<TextView>(ViewIds.failureMessage).setVisibility(View.VISIBLE)
                        findViewById<TextView>(ViewIds.failureDetail).setVisibility(View.VISIBLE)
                    } else {
                        findViewById<AppCompatImageView>(ViewIds.noConnectionImage).setVisibility(View.VISIBLE)
                        findViewById<TextView>(ViewIds.noConnectionMessage).setVisibility(View.VISIBLE)
                        // The banner is hidden because the full no-connection message is showing.
                        findViewById<TextView>(ViewIds.noConnectionBanner).setVisibility(View.INVISIBLE)
                    }
                }
                QueryState.Success -> {
                    findViewById<RecyclerView>(ViewIds.licenseList).setVisibility(View.VISIBLE)
                    findViewById<RecyclerView>(ViewIds.licenseList).setLayoutManager(LinearLayoutManager(this@MyAccountActivity, RecyclerView.VERTICAL, false))
                    // A new adapter is built on every success, using the current ticket and the
                    // history callback. Later ticket changes reach it through setTicket.
                    findViewById<RecyclerView>(ViewIds.licenseList).setAdapter(LicenseAdapter(purchaseState, ticket, ::showTicketHistory))


                }
                else -> {}
            }
        }
    }

    /**
     * Removes any fragment already under the tag before adding a new HistoryFragment to the
     * container, so only one is present. The back stack entry lets Back pop it.
     */
    private fun showTicketHistory() {
        val t = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("ACHistoryFragment")
        if (prev != null) {
            t.remove(prev)
        }
        t.addToBackStack(null)
        val df = HistoryFragment()
        t.add(findViewById<FrameLayout>(ViewIds.fragmentContainer).id, df, "ACHistoryFragment").addToBackStack("ACHistoryFragment").commit()
    }

    /**
     * Forwards each result to the sign-in handler after the superclass has seen it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleSignInResult(requestCode, resultCode, data)
    }

    /**
     * Both account groups are hidden until the first auth callback after onStart picks one. The
     * observer is added before resetBilling runs, so it can receive the state that follows. The
     * offline check at the end sets the banner for the state at creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        findViewById<ImageButton>(ViewIds.backButton).setOnClickListener { finish() }
        findViewById<Button>(ViewIds.retryButton).setOnClickListener {
            resetBilling()
        }
        findViewById<ImageButton>(ViewIds.menuButton).setOnClickListener { v ->
            val actionPopup = ActionPopup(this@MyAccountActivity, false)
            // System.nanoTime is monotonic. Dividing a difference by 1,000,000 gives milliseconds,
            // so 120000 is two minutes and 5000 is five seconds.
            val now = System.nanoTime()
            // The refresh count is reset after two minutes; refreshing is disabled
            // within five seconds of the last refresh or after five refreshes
            if ((now - RefreshThrottle.lastRefreshNanos) / 1000000 > 120000)
                RefreshThrottle.refreshCount = 0
            actionPopup.addItem(R.string.refresh, R.id.action_refresh)
            // For example, a refresh 3 s ago gives 3000, which is at most 5000, so the item is
            // disabled. At 10 s with a count of 5 it is still disabled. At 121 s the count was
            // reset to 0 above, so it is enabled.
            if ((now - RefreshThrottle.lastRefreshNanos) / 1000000 <= 5000 ||
                    RefreshThrottle.refreshCount >= 5)
                actionPopup.disableAll()
            actionPopup.setOnItemSelectedListener { itemId ->
                if (itemId == R.id.action_refresh) {
                    // The time and count are recorded before the refresh starts, so the next popup
                    // applies the throttle.
                    RefreshThrottle.lastRefreshNanos = System.nanoTime()
                    RefreshThrottle.refreshCount += 1
                    clearAndRefreshIAPStatus()
                }
            }
            actionPopup.setWidth(this@MyAccountActivity.resources.getDimensionPixelSize(R.dimen.popupMenuWidth))
            actionPopup.show(v)
        }
        // Hides both account groups.
        for (view in listOf<View>(
                findViewById<ImageView>(ViewIds.signedOutImage),
                findViewById<TextView>(ViewIds.signedOutTitle),
                findViewById<TextView>(ViewIds.signedOutMessage),
                findViewById<Button>(ViewIds.signInButton)
        )){
            view.setVisibility(View.GONE)
        }
        for (view in listOf<View>(
                findViewById<TextView>(ViewIds.accountNameText),
                findViewById<TextView>(ViewIds.accountDetailText),
                findViewById<SimpleDraweeView>(ViewIds.accountImage),
                findViewById<Button>(ViewIds.signOutButton)
        )){
            view.setVisibility(View.GONE)
        }

        findViewById<Button>(ViewIds.signOutButton).setOnClickListener {
            signOut()
        }
        findViewById<Button>(ViewIds.signInButton).setOnClickListener {
            checkNetworkAndSignIn()
        }

        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only networks that have internet capability trigger onAvailable and onLost.
        connectivityManager!!.registerNetworkCallback(
                NetworkRequest.Builder()
                        .addCapability(NET_CAPABILITY_INTERNET)
                        .build(),
                networkCallback
        )

        retryAllFailedIAPTasks()

        LicenseManager.restorePurchases()

        addObserver(billingManagerListener)
        resetBilling()

        if (!isNetworkConnected(this)) {
            findViewById<TextView>(ViewIds.noConnectionBanner).setVisibility(View.VISIBLE)
        }
    }

    /**
     * Undoes the observer and network callback registrations made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        removeObserver(billingManagerListener)
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Schedules a license refresh on every resume.
     */
    override fun onResume() {
        super.onResume()
        LicenseManager.scheduleLicenseRefresh()
    }

    /**
     * FirebaseAuth calls a newly added AuthStateListener with the current state, which fills the
     * account views that onCreate hid.
     */
    override fun onStart() {
        super.onStart()
        FirebaseAuth.getInstance().addAuthStateListener(accountUiListener)
        FirebaseAuth.getInstance().addAuthStateListener(accountManagerListener)
        FirebaseAuth.getInstance().addAuthStateListener(ticketSubscribeListener)

        TicketManager.addListener(this)
    }

    /**
     * Removes the same listener instances that onStart added, before calling the superclass.
     */
    override fun onStop() {
        FirebaseAuth.getInstance().removeAuthStateListener(accountUiListener)
        FirebaseAuth.getInstance().removeAuthStateListener(accountManagerListener)
        FirebaseAuth.getInstance().removeAuthStateListener(ticketSubscribeListener)

        TicketManager.removeListener(this)
        super.onStop()
    }
}
