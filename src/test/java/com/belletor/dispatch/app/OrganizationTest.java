/*
 * Drives EntActivity, its dialogs and UserDetail under Robolectric against the per-test stub
 * server from OrgScreens. Most tests bind the admin to the screens and log user 10002 in through
 * bob() as a second service. Each test acts through taps and dialog text, then checks the result
 * where another login sees it: 10002's service state, the admin's own state, or a screen that is
 * still open. Some tests call the service directly to show the server refuses what the screens
 * block. The card tests start from 100 month and 8 permanent cards, and the no-card test replaces
 * the server first.
 */
package com.belletor.dispatch.app;

import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.pttlib.model.Contact;
import com.belletor.pttlib.model.MyEntInfo;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.ServerProto.PermissionDenied.DenyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The organization screen (Org, Users and Departments tabs) and UserDetail, as the admin and as a normal user. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationTest extends OrgScreens {
	/**
	 * These are the five flag toggles of the organization tab; the first test confirms the first
	 * three through a dialog and expects the last two to change at once.
	 */
	static final int[] FLAGS = {R.id.iv_forbid_normal_p2p, R.id.iv_forbid_normal_see_loc_p2p, R.id.iv_force_locate,
			R.id.iv_forbid_normal_enter_allgroup, R.id.iv_forbid_normal_see_ent};

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Returns the first row that matches both the department-or-user kind in dep and the id, or
	 * null when none does; tests use that null to see something removed.
	 */
	static Contact contact(Iterable<Contact> rows, boolean dep, int id) {
		for(Contact c: rows) {
			if(c.isDepartment == dep && c.iId == id) {
				return c;
			}
		}
		return null;
	}

	/** The Departments tab row of that department or user. */
	static int row(ListView lv, boolean dep, int id) {
		// Reads the adapter's current items, so the index stays right after an expand, a collapse
		// or a server change.
		for(int i = 0; i < lv.getAdapter().getCount(); i++) {
			Contact c = (Contact) lv.getAdapter().getItem(i);
			if(c.isDepartment == dep && c.iId == id) {
				return i;
			}
		}
		// A missing row fails the test at once.
		throw new AssertionError("no row " + id);
	}

	static ListView deps(Activity a) {
		return a.findViewById(R.id.lv_deps);
	}

	@Test
	public void orgTabShowsTheOrganizationAndAdminTogglesTheFiveFlags() throws Exception {
		InterpttService bob = bob();
		bindForScreens(bob);
		// This screen is opened before admin() binds the admin, so it stays as user 10002's view
		// and must later show the admin's changes.
		EntActivity bobs = open(EntActivity.class, null, 0);
		admin();
		EntActivity a = open(EntActivity.class, null, 0);
		// The create time is cut to its first ten characters; the 100 and 8 here are the card
		// counts that the create and alloc dialogs below show as now_card.
		assertEquals("10001 Harbour Patrol 2024-01-01 120 100 10 8 5 2", text(a, R.id.tv_ent_info_id) + " " + text(a, R.id.tv_ent_info_name)
				+ " " + text(a, R.id.tv_ent_info_create_time).substring(0, 10) + " " + text(a, R.id.tv_ent_info_all_month)
				+ " " + text(a, R.id.tv_ent_info_remain_month) + " " + text(a, R.id.tv_ent_info_all_perm) + " "
				+ text(a, R.id.tv_ent_info_remain_perm) + " " + text(a, R.id.tv_ent_info_user_count) + " " + text(a, R.id.tv_ent_info_group_count));
		for(int i = 0; i < FLAGS.length; i++) {
			tap(a, FLAGS[i]);
			// Only the first three flags ask for confirmation.
			if(i < 3) {
				ok();
			}
		}
		// The condition below keeps reading the fields of the object fetched here.
		MyEntInfo ei = bob.getEntInfo();
		until("flags reach Bob", () -> ei.bForbidNormalP2p && ei.bForbidNormalSeeLocP2p && ei.bForceLocate
				&& ei.bForbidNormalEnterAllgroup && ei.bForbidNormalSeeEnt);
		for(int id: FLAGS) {
			// Each flag image in user 10002's screen, opened before the changes, must now be set
			// from checkbox_on.
			assertEquals(R.drawable.checkbox_on, shadowOf(((ImageView) bobs.findViewById(id)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void normalUserSeesTheFlagsDisabledAndMayNotCreate() throws Exception {
		bindForScreens(bob());
		EntActivity a = open(EntActivity.class, null, 0);
		assertEquals(View.GONE, a.findViewById(R.id.ll_manager_content).getVisibility());
		for(int id: FLAGS) {
			assertFalse(a.findViewById(id).isEnabled());
		}
		tap(a, R.id.btn_create_user);
		assertEquals(a.getString(R.string.only_permit_ent_manager), toast());
		// Clears the first toast so the next assertion can only pass on a toast from the second
		// tap.
		ShadowToast.reset();
		tap(a, R.id.btn_create_group);
		assertEquals(a.getString(R.string.only_permit_ent_manager), toast());
		// A normal user's tap on department 2 opens no dialog.
		tapRow(deps(a), row(deps(a), true, 2));
		assertNull(dialog());
		tapRow(deps(a), row(deps(a), false, 10002));
		// Tapping a user row opens the dialog but hides the set-title action.
		assertEquals(View.GONE, dialog().findViewById(R.id.tv_set_title).getVisibility());
	}

	@Test
	public void serverDeniesANormalUsersAdminRequests() throws Exception {
		InterpttService admin = admin();
		InterpttService bob = bob();
		// Sends five admin-only requests straight through the service, bypassing the screens; each
		// must draw its own refusal, read back below as refusals 0 to 4.
		bob.createUser(1, "Eve", "1", "", "", "");
		bob.deleteUser(10003);
		bob.allocCard(10002, 1, 1);
		bob.changeEntName("Mine");
		bob.changeDepName(2, "Mine");
		for(int n = 0; n < 5; n++) {
			assertEquals(DenyType.NotManager_VALUE, denied(bob, n));
		}
		// Lets pending main-looper callbacks run before the admin's state is read.
		idle();
		// Nothing changed: five users, eight permanent cards, and the original organization and
		// department names.
		assertEquals(5, admin.getUserCount());
		assertEquals(8, admin.getEntInfo().remainPerm);
		assertEquals("Harbour Patrol", admin.getEntName());
		assertEquals("Field team", contact(admin.getContacts(), true, 2).name);
	}

	@Test
	public void usersTabListsEveryUserAndOpensOne() throws Exception {
		admin();
		EntActivity a = open(EntActivity.class, null, 0);
		ListView lv = a.findViewById(R.id.lv_users);
		// There are five users here; the create tests raise this to six.
		assertEquals(5, lv.getAdapter().getCount());
		// Row 2 is user 10002, as the user_id extra checked below shows.
		tapRow(lv, 2);
		ShadowActivity.IntentForResult detail = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(UserDetail.class.getName(), detail.intent.getComponent().getClassName());
		assertEquals(10002, detail.intent.getIntExtra("user_id", 0));
		Intent chat = new Intent().putExtra("auto_chat_type", 0).putExtra("auto_chat_id", 10002);
		// Hands UserDetail's chat request back, and EntActivity must finish and pass auto_chat_id
		// on to its own caller.
		shadowOf(a).receiveResult(detail.intent, Activity.RESULT_OK, chat);
		assertTrue(a.isFinishing());
		assertEquals(10002, shadowOf(a).getResultIntent().getIntExtra("auto_chat_id", 0));
	}

	@Test
	public void createUserWithMonthCards() throws Exception {
		admin();
		InterpttService bob = bob();
		EntActivity a = open(EntActivity.class, null, 0);
		tap(a, R.id.btn_create_user);
		// The dialog reports the current 100 month and 8 permanent cards.
		assertEquals(a.getString(R.string.now_card, 100, 8), ((TextView) dialog().findViewById(R.id.tv_now_card)).getText().toString());
		type(R.id.et_create_user_name, "Eve");
		type(R.id.et_create_user_cards, "3");
		ok();
		// The first ok asks for 3 month cards, and the message that follows must show 100 minus 3
		// leaving 97.
		assertEquals(a.getString(R.string.notify_month_card, 100, 3, 97), shadowOf(dialog()).getMessage().toString());
		ok();
		// The new user gets id 10005, and 10002's copy of the month count must drop to 97.
		until("Eve reaches Bob", () -> bob.getUser(10005) != null && bob.getEntInfo().remainMonth == 97);
		// The tab's remaining count and the users list, 5 plus the new user, must catch up too.
		until("the tabs show her", () -> "97".equals(text(a, R.id.tv_ent_info_remain_month))
				&& ((ListView) a.findViewById(R.id.lv_users)).getAdapter().getCount() == 6);
	}

	@Test
	public void createUserWithAPermanentCard() throws Exception {
		admin();
		InterpttService bob = bob();
		EntActivity a = open(EntActivity.class, null, 0);
		tap(a, R.id.btn_create_user);
		// Switches the dialog to a permanent card, so no card count is typed.
		tapInDialog(R.id.ll_use_permcard);
		type(R.id.et_create_user_name, "Eve");
		ok();
		// 8 permanent cards, 1 used, 7 left.
		assertEquals(a.getString(R.string.notify_perm_card, 8, 1, 7), shadowOf(dialog()).getMessage().toString());
		ok();
		until("Eve reaches Bob", () -> bob.getUser(10005) != null && bob.getEntInfo().remainPerm == 7);
		// A permanent card must give the new user this fixed expire time, the same value the alloc
		// test expects for 10002.
		assertEquals(4102444800000L, bob.getUser(10005).expireTime);
	}

	@Test
	public void noCardLeftRefusesCreateAndAlloc() throws Exception {
		// This must come before admin(), which logs in to the current server's port.
		startWithoutCards();
		InterpttService admin = admin();
		EntActivity a = open(EntActivity.class, null, 0);
		tap(a, R.id.btn_create_user);
		type(R.id.et_create_user_name, "Eve");
		type(R.id.et_create_user_cards, "1");
		ok();
		// The month-card attempt must end in the no_month_card toast, and the permanent one below
		// in no_perm_card.
		assertEquals(a.getString(R.string.no_month_card), toast());
		tap(a, R.id.btn_create_user);
		tapInDialog(R.id.ll_use_permcard);
		type(R.id.et_create_user_name, "Eve");
		ok();
		assertEquals(a.getString(R.string.no_perm_card), toast());
		// UserDetail's alloc dialog is checked the same way, first for month cards and then for a
		// permanent card.
		UserDetail d = open(UserDetail.class, "user_id", 10002);
		tap(d, R.id.tv_alloc_card);
		type(R.id.et_alloc_user_cards, "1");
		ok();
		assertEquals(a.getString(R.string.no_month_card), toast());
		tap(d, R.id.tv_alloc_card);
		tapInDialog(R.id.ll_use_permcard);
		ok();
		assertEquals(a.getString(R.string.no_perm_card), toast());
		// The server holds the same line when the screens are bypassed.
		long expire = admin.getUser(10002).expireTime;
		// expire, saved above, shows that the refused allocs leave 10002's expiry alone; both card
		// types for create and alloc make four requests, and each must draw a NoCard refusal, 0 to
		// 3.
		admin.createUser(0, "Eve", "1", "", "", "");
		admin.createUser(1, "Eve", "1", "", "", "");
		admin.allocCard(10002, 0, 1);
		admin.allocCard(10002, 1, 1);
		for(int n = 0; n < 4; n++) {
			assertEquals(DenyType.NoCard_VALUE, denied(admin, n));
		}
		idle();
		assertEquals(5, admin.getUserCount());
		assertEquals(expire, admin.getUser(10002).expireTime);
	}

	@Test
	public void createGroup() throws Exception {
		InterpttService admin = admin();
		EntActivity a = open(EntActivity.class, null, 0);
		tap(a, R.id.btn_create_group);
		type(R.id.et_create_group_name, "Boats");
		ok();
		// The new group must get id 1002, and the tab's group count must rise to 3.
		until("the group is made and counted", () -> admin.getGroup(1002) != null && "Boats".equals(admin.getGroup(1002).name)
				&& "3".equals(text(a, R.id.tv_ent_info_group_count)));
	}

	@Test
	public void departmentsExpandAndCollapse() throws Exception {
		admin();
		ListView lv = deps(open(EntActivity.class, null, 0));
		int n = lv.getAdapter().getCount();
		// Each pass builds a new row for department 2 and taps its avatar: the first tap hides two
		// rows (n to n-2), and the second shows them again.
		for(int shown: new int[]{n - 2, n}) {
			tap(lv.getAdapter().getView(row(lv, true, 2), null, lv).findViewById(R.id.civ_contact_avatar));
			assertEquals(shown, lv.getAdapter().getCount());
		}
	}

	@Test
	public void userAvatarOnAReusedDepartmentRowTogglesNoDepartment() throws Exception {
		admin();
		ListView lv = deps(open(EntActivity.class, null, 0));
		int n = lv.getAdapter().getCount();
		// This view is made as a department row, then given to getView to reuse for user 10002's
		// row.
		View reused = lv.getAdapter().getView(row(lv, true, 2), null, lv);
		View avatar = lv.getAdapter().getView(row(lv, false, 10002), reused, lv).findViewById(R.id.civ_contact_avatar);
		tap(avatar);
		// The avatar tap must not expand or collapse anything, and the user binding leaves the
		// avatar not clickable.
		assertEquals(n, lv.getAdapter().getCount());
		assertFalse(avatar.isClickable());
	}

	@Test
	public void renameOrganizationAndDepartment() throws Exception {
		admin();
		InterpttService bob = bob();
		ListView lv = deps(open(EntActivity.class, null, 0));
		// Department 0 stands for the organization; it is item 0, whose name the check below
		// reads.
		tapRow(lv, row(lv, true, 0));
		tapInDialog(R.id.tv_edit_ent_name);
		type(R.id.et_change_ent_name, "Harbour Watch");
		ok();
		until("Bob and the tab see the name", () -> "Harbour Watch".equals(bob.getEntName())
				&& "Harbour Watch".equals(((Contact) lv.getAdapter().getItem(0)).name));
		tapRow(lv, row(lv, true, 2));
		tapInDialog(R.id.tv_edit_dep);
		type(R.id.et_change_dep_name, "Boat team");
		ok();
		until("Bob sees the department's name", () -> "Boat team".equals(contact(bob.getContacts(), true, 2).name));
	}

	@Test
	public void addSubDepartment() throws Exception {
		admin();
		InterpttService bob = bob();
		ListView lv = deps(open(EntActivity.class, null, 0));
		tapRow(lv, row(lv, true, 2));
		tapInDialog(R.id.tv_add_sub_dep);
		type(R.id.et_add_dep_name, "Night shift");
		ok();
		// 10002's contacts must hold the new department 4 under parent 2.
		until("Bob sees it under Field team", () -> contact(bob.getContacts(), true, 4) != null
				&& contact(bob.getContacts(), true, 4).userDepId == 2);
		assertEquals("Night shift", contact(bob.getContacts(), true, 4).name);
	}

	@Test
	public void addDepartmentMembersThroughSelectUsers() throws Exception {
		admin();
		InterpttService bob = bob();
		EntActivity a = open(EntActivity.class, null, 0);
		tapRow(deps(a), row(deps(a), true, 3));
		tapInDialog(R.id.tv_add_dep_member);
		// The member picker must have been started for a result with this request code.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AppConstants.REQUEST_CODE_ADD_DEP_MEMBER, pick.requestCode);
		// SelectUsers is built from the same intent EntActivity sent.
		SelectUsers sel = Robolectric.buildActivity(SelectUsers.class, pick.intent).setup().get();
		idle();
		ListView lv = sel.findViewById(R.id.lv_members);
		// Taps only the row whose uid is 10002, so only that user is selected.
		for(int i = 0; i < lv.getAdapter().getCount(); i++) {
			if(((SelectUsers.MyMember) lv.getAdapter().getItem(i)).uid == 10002) {
				tapRow(lv, i);
			}
		}
		tap(sel, R.id.btn_select_member_ok);
		// The members come back as ids, each followed by a comma.
		assertEquals("10002,", shadowOf(sel).getResultIntent().getStringExtra("members"));
		// Passes the picker's result back to EntActivity as if the user had returned from it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
		// 10002 must be a member of department 3 and have a row in the tab.
		until("Bob is in Office", () -> bob.isDepMember(10002, 3) && row(deps(a), false, 10002) >= 0);
	}

	@Test
	public void setMemberTitle() throws Exception {
		admin();
		InterpttService bob = bob();
		ListView lv = deps(open(EntActivity.class, null, 0));
		tapRow(lv, row(lv, false, 10002));
		tapInDialog(R.id.tv_set_title);
		type(R.id.et_change_title, "Pilot");
		ok();
		until("Bob sees his title", () -> "Pilot".equals(contact(bob.getContacts(), false, 10002).title));
	}

	@Test
	public void removeMember() throws Exception {
		admin();
		InterpttService bob = bob();
		ListView lv = deps(open(EntActivity.class, null, 0));
		tapRow(lv, row(lv, false, 10002));
		tapInDialog(R.id.tv_delete_dep_member);
		ok();
		// Removing 10002 from department 2 must also drop that user row from 10002's contacts.
		until("Bob left Field team", () -> !bob.isDepMember(10002, 2) && contact(bob.getContacts(), false, 10002) == null);
	}

	@Test
	public void deleteDepartment() throws Exception {
		admin();
		InterpttService bob = bob();
		ListView lv = deps(open(EntActivity.class, null, 0));
		tapRow(lv, row(lv, true, 3));
		tapInDialog(R.id.tv_delete_dep);
		ok();
		until("Office is gone for Bob", () -> contact(bob.getContacts(), true, 3) == null);
	}

	@Test
	public void memberSendMessageReturnsTheChat() throws Exception {
		admin();
		EntActivity a = open(EntActivity.class, null, 0);
		tapRow(deps(a), row(deps(a), false, 10002));
		tapInDialog(R.id.tv_member_detail_send_msg);
		// Choosing send message in the member dialog must finish EntActivity with the chat target
		// as its result.
		assertTrue(a.isFinishing());
		assertEquals(10002, shadowOf(a).getResultIntent().getIntExtra("auto_chat_id", 0));
	}

	@Test
	public void userDetailChangesRole() throws Exception {
		admin();
		InterpttService bob = bob();
		UserDetail d = open(UserDetail.class, "user_id", 10002);
		tap(d, R.id.iv_edit_auth);
		((RadioButton) dialog().findViewById(R.id.rb_monitor)).setChecked(true);
		ok();
		// The monitor choice, once confirmed, must show as role 1 in 10002's service and as
		// ent_role_monitor on the screen.
		until("Bob is a monitor", () -> bob.getMyEntRole() == 1 && text(d, R.id.tv_user_detail_auth).equals(d.getString(R.string.ent_role_monitor)));
	}

	@Test
	public void userDetailChangesComment() throws Exception {
		admin();
		UserDetail d = open(UserDetail.class, "user_id", 10002);
		tap(d, R.id.iv_edit_comment);
		type(R.id.et_change_name, "Bobby");
		ok();
		until("the comment shows", () -> "Bobby".equals(text(d, R.id.tv_user_detail_comment)));
	}

	@Test
	public void userDetailChangesName() throws Exception {
		admin();
		InterpttService bob = bob();
		// EntActivity stays open behind UserDetail during the rename.
		open(EntActivity.class, null, 0);
		UserDetail d = open(UserDetail.class, "user_id", 10002);
		tap(d, R.id.tv_user_detail_change_name);
		type(R.id.et_change_user_name, "Robert");
		// The reset comes after typing, so the count below only holds toasts that follow ok().
		ShadowToast.reset();
		ok();
		until("Bob is Robert", () -> "Robert".equals(bob.getCurrentUser().name) && "Robert".equals(text(d, R.id.tv_user_detail_name)));
		assertEquals(d.getString(R.string.edit_user_ok), toast());
		// Exactly one toast, the success one, may appear.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void userDetailResetsPassword() throws Exception {
		admin();
		UserDetail d = open(UserDetail.class, "user_id", 10002);
		tap(d, R.id.tv_user_detail_reset_pwd);
		ok();
		// No callback marks the reset, so the test waits a fixed 300 ms before logging in with the
		// new password 123456.
		Thread.sleep(300);
		assertEquals(10002, login("10002", "123456").getMyUserId());
	}

	@Test
	public void userDetailAllocatesMonthAndPermanentCards() throws Exception {
		admin();
		InterpttService bob = bob();
		UserDetail d = open(UserDetail.class, "user_id", 10002);
		tap(d, R.id.tv_alloc_card);
		assertEquals(d.getString(R.string.now_card, 100, 8), ((TextView) dialog().findViewById(R.id.tv_now_card)).getText().toString());
		type(R.id.et_alloc_user_cards, "2");
		ok();
		// The first ok asks for 2 month cards and the second confirms the message that follows, so
		// 100 minus 2 leaves 98.
		ok();
		until("two month cards used", () -> bob.getEntInfo().remainMonth == 98);
		tap(d, R.id.tv_alloc_card);
		tapInDialog(R.id.ll_use_permcard);
		ok();
		ok();
		// One permanent card leaves 8 minus 1, which is 7, and 10002's expire time must take the
		// permanent value.
		until("Bob is permanent", () -> bob.getEntInfo().remainPerm == 7 && bob.getCurrentUser().expireTime == 4102444800000L);
	}

	@Test
	public void userDetailDeletesUserAndCloses() throws Exception {
		admin();
		InterpttService bob = bob();
		UserDetail d = open(UserDetail.class, "user_id", 10003);
		tap(d, R.id.tv_user_detail_delete_user);
		ok();
		// The second dialog confirms the deletion, and UserDetail must then finish itself.
		ok();
		until("Carol is gone", () -> d.isFinishing() && bob.getUser(10003) == null);
	}

	@Test
	public void userDetailSendMessageReturnsTheChat() throws Exception {
		admin();
		UserDetail d = open(UserDetail.class, "user_id", 10002);
		tap(d, R.id.tv_user_detail_send_msg);
		assertTrue(d.isFinishing());
		assertEquals(10002, shadowOf(d).getResultIntent().getIntExtra("auto_chat_id", 0));
	}

	@Test
	public void normalUserGetsNoAdminActionsInUserDetail() throws Exception {
		bindForScreens(bob());
		UserDetail d = open(UserDetail.class, "user_id", 10003);
		// For a normal user the alloc and delete actions are hidden, and the role editor only
		// answers with a toast.
		assertEquals(View.GONE, d.findViewById(R.id.tv_alloc_card).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.tv_user_detail_delete_user).getVisibility());
		tap(d, R.id.iv_edit_auth);
		assertEquals(d.getString(R.string.only_permit_ent_manager), toast());
	}
}
