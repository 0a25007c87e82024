/*
 * Runs PasslastAutofillService under Robolectric over the shared AppContainer. Setup writes two
 * encrypted items into the vault.json file the container's repository uses, and sets a Session
 * holding the key that sealed them. form builds a real view tree whose EditTexts report a web
 * domain and, optionally, a resource id. fill calls onFillRequest and waits on the main looper for
 * the callback. The tests check the username and password in the first dataset, or that no
 * response came.
 */
package ru.jalladex.passlast

import android.app.Activity
import android.app.assist.AssistStructure
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.os.Looper
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.widget.EditText
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalladex.passlast.autofill.PasslastAutofillService
import ru.jalladex.passlast.data.Session
import ru.jalladex.passlast.data.crypto.Crypto
import ru.jalladex.passlast.data.storage.CachedItem
import ru.jalladex.passlast.data.storage.LocalVault

/** The autofill service as Android calls it, over the vault the app has unlocked. */
@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    private lateinit var container: AppContainer
    /**
     * These same 32 bytes seal the items below and go into the Session as its key, so the items
     * open only under that session.
     */
    private val key = ByteArray(32) { 7 }

    @Before
    fun unlock() {
        // AppContainer.get gives back the instance for this application context, so the session
        // set here is the one container.lock() clears in the locked-vault test.
        container = AppContainer.get(ApplicationProvider.getApplicationContext())
        val local = LocalVault(File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "vault.json"))
        mapOf(
            "1" to """{"name":"Банк","url":"https://www.bank.example/login","username":"banker","password":"pw2"}""",
            "2" to """{"name":"Почта","url":"mail.example","username":"me@mail","password":"pw1"}""",
        ).forEach { (id, json) -> local.upsert("a@example.com", CachedItem(id, Crypto.encryptItem(key, id, json))) }
        container.session.value = Session("u", "a@example.com", key, ByteArray(32), 600000)
    }

    private fun form(domain: String, vararg fields: EditText.() -> Unit): FillRequest {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity)
        fields.forEach {
            root.addView(object : EditText(activity) {
                override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                    super.onProvideAutofillStructure(structure, flags)
                    // Every field reports the given domain, and a String tag becomes the view's
                    // resource id entry, such as "user_login" or "passwd", so matching by id name
                    // can be tested.
                    structure.setWebDomain(domain)
                    (tag as String?)?.let { structure.setId(id, "site", "id", it) }
                }
            }.apply(it))
        }
        activity.setContentView(root)
        // Idling the main looper lets the layout settle before AssistStructure captures the view
        // tree.
        shadowOf(Looper.getMainLooper()).idle()
        // A single FillContext, built from the activity's structure, with the root view's autofill
        // id as the focused id.
        return FillRequest(1, listOf(FillContext(1, AssistStructure(activity, true, 0), root.autofillId)), emptyList(), null, 0, null, null)
    }

    /** The first dataset's values, or null for no response. */
    private fun fill(request: FillRequest): List<String>? {
        var answer: Result<FillResponse?>? = null
        val callback = FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(signal: ICancellationSignal?) = Unit
            override fun onSuccess(response: FillResponse?) { answer = Result.success(response) }
            override fun onFailure(requestId: Int, message: CharSequence?) { answer = Result.failure(Exception("$message")) }
        }, 1)
        Robolectric.setupService(PasslastAutofillService::class.java).onFillRequest(request, CancellationSignal(), callback)
        // Checks up to 500 times with a 10 ms sleep between checks, about five seconds in all,
        // idling the main looper so callbacks posted there can run. If no answer has arrived by
        // then, the !! below throws.
        repeat(500) { if (answer == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) } }
        // A null response gives null. Otherwise the result is the text of each field value in the
        // first dataset, in the dataset's order.
        return answer!!.getOrThrow()?.datasets?.first()?.fieldValues?.map { it.textValue.toString() }
    }

    /**
     * One field is found only by its autofill hint and the other only by its password input type.
     */
    private val byHintAndType: Array<EditText.() -> Unit> = arrayOf(
        { setAutofillHints(View.AUTOFILL_HINT_USERNAME) },
        { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD },
    )

    @Test
    fun loginFormGetsTheMatchingSite() {
        assertEquals(listOf("me@mail", "pw1"), fill(form("login.mail.example", *byHintAndType)))
        val byTextHint: Array<EditText.() -> Unit> = arrayOf({ hint = "Email" }, { setAutofillHints(View.AUTOFILL_HINT_PASSWORD) })
        assertEquals(listOf("me@mail", "pw1"), fill(form("www.mail.example", *byTextHint)))
        val byIdName: Array<EditText.() -> Unit> = arrayOf({ tag = "user_login" }, { tag = "passwd" })
        assertEquals(listOf("banker", "pw2"), fill(form("bank.example", *byIdName)))
    }

    @Test
    fun lockedVaultOtherSiteOrFormWithoutLoginFieldsGetsNothing() {
        // No stored item matches shop.example; a form with only a search field gets nothing even
        // on a matching domain; and after lock() even a matching login form gets nothing.
        assertNull(fill(form("shop.example", *byHintAndType)))
        assertNull(fill(form("mail.example", { hint = "Поиск" })))
        container.lock()
        assertNull(fill(form("mail.example", *byHintAndType)))
    }
}
