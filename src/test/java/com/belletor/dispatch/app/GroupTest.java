/*
 * Tests for the GroupDetail and GroupSetting screens of group 1001. Each test first sets whose
 * service the screens run on, using admin(), bob() or bindForScreens(bob()). It then acts on the
 * screen by tapping views, list rows and dialog buttons. Finally it polls with until() until Bob's
 * copy of the group, or the screen's member list, shows the change, which proves the change
 * reached another client and not only the local view. Rows are found by the uid of their
 * GroupMember item, not by their position.
 */
package com.belletor.dispatch.app;

import static com.belletor.TestSupport.bindForScreens;
import static com.belletor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belletor.dispatch.R;
import com.belletor.pttlib.model.Group;
import com.belletor.pttlib.model.GroupMember;
import com.belletor.pttlib.service.InterpttService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** GroupDetail and GroupSetting of the group 1001 "Patrol", as the admin and as the normal member Bob. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest extends OrgScreens {
	/**
	 * The six flag icons of GroupSetting, in the order settingTogglesTheSixFlags taps them; after
	 * the taps all six matching booleans on Bob's Group must be true.
	 */
	static final int[] FLAGS = {R.id.iv_free_mic, R.id.iv_forbid_normal_member_ptt, R.id.iv_forbid_normal_member_see_loc,
			R.id.iv_forbid_normal_member_message, R.id.iv_force_listen, R.id.iv_block_m2m};

	static GroupDetail detail() {
		// Opens GroupDetail through the inherited open helper with the extra group_id set to 1001.
		return open(GroupDetail.class, "group_id", 1001);
	}

	/** Taps the member's row in GroupDetail, opening its dialog. */
	static void member(GroupDetail d, int uid) {
		// Scans the adapter's items in order, casts each to GroupMember and taps the first row
		// whose uid matches, so the result does not depend on sorting or filtering.
		ListView lv = d.findViewById(R.id.lv_members);
		for(int i = 0; i < lv.getAdapter().getCount(); i++) {
			if(((GroupMember) lv.getAdapter().getItem(i)).uid == uid) {
				tapRow(lv, i);
				return;
			}
		}
		// A uid not found in the list fails the test at once, rather than tapping the wrong row.
		throw new AssertionError("no member " + uid);
	}

	static GroupMember of(InterpttService s, int uid) {
		// Reads the member from the given service's own copy of group 1001, so checks see what
		// reached that client rather than the admin's screen.
		return s.getGroup(1001).allMembers.get(uid);
	}

	@Test
	public void filterMembers() throws Exception {
		admin();
		GroupDetail d = detail();
		ListView lv = d.findViewById(R.id.lv_members);
		// The group starts with four members; typing "Bo" must leave exactly one row, Bob's.
		assertEquals(4, lv.getAdapter().getCount());
		((EditText) d.findViewById(R.id.et_filter)).setText("Bo");
		// The filtered count is polled, not asserted at once, because the list may update only
		// after the text change has been handled.
		until("only Bob is left", () -> lv.getAdapter().getCount() == 1);
	}

	@Test
	public void setRoleMicLevelDumbAndMute() throws Exception {
		admin();
		InterpttService bob = bob();
		GroupDetail d = detail();
		member(d, 10002);
		tapInDialog(R.id.iv_role_monitor);
		tapInDialog(R.id.iv_level_high);
		tapInDialog(R.id.iv_dumb);
		tapInDialog(R.id.iv_mute);
		// After the four taps Bob must see role 1, micLevel 2, dumb and mute, all through his own
		// service.
		until("Bob sees all four", () -> of(bob, 10002).role == 1 && of(bob, 10002).micLevel == 2 && of(bob, 10002).dumb && of(bob, 10002).mute);
		// The mute icon is checked through the shadow's creating resource id, which shows the open
		// dialog was refreshed to checkbox_on.
		until("the dialog shows them", () -> shadowOf(((android.widget.ImageView) dialog().findViewById(R.id.iv_mute)).getDrawable())
				.getCreatedFromResId() == R.drawable.checkbox_on);
	}

	@Test
	public void addMembersThroughSelectUsers() throws Exception {
		admin();
		InterpttService bob = bob();
		GroupDetail d = detail();
		tap(d, R.id.iv_bar_right);
		// The bar button starts SelectUsers for a result; the captured intent is used to build
		// SelectUsers twice and then to deliver the result.
		ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
		// create() alone does not run the full lifecycle, so OK is pressed before the service has
		// connected and the members extra comes back as an empty string.
		ActivityController<SelectUsers> early = Robolectric.buildActivity(SelectUsers.class, pick.intent).create();
		early.get().findViewById(R.id.btn_select_member_ok).performClick(); // before the service has connected: nothing picked
		assertEquals("", shadowOf(early.get()).getResultIntent().getStringExtra("members"));
		// The early instance is destroyed before a full one is built from the same intent.
		early.destroy();
		SelectUsers sel = Robolectric.buildActivity(SelectUsers.class, pick.intent).setup().get();
		// Idling lets the service connect and the candidate list fill before the rows are counted.
		idle();
		ListView lv = sel.findViewById(R.id.lv_members);
		// Every offered row is tapped; the expected result "10004," (each picked uid followed by a
		// comma) means only Dave is offered.
		for(int i = 0; i < lv.getAdapter().getCount(); i++) {
			tapRow(lv, i);
		}
		tap(sel, R.id.btn_select_member_ok);
		assertEquals("10004,", shadowOf(sel).getResultIntent().getStringExtra("members"));
		// The picked result is handed to GroupDetail as if SelectUsers had returned it.
		shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
		// Dave must become a member for Bob, and the admin's list must grow from 4 to 5 rows.
		until("Dave joins for Bob and the list", () -> bob.isGroupMember(10004, 1001)
				&& ((ListView) d.findViewById(R.id.lv_members)).getAdapter().getCount() == 5);
	}

	@Test
	public void removeMember() throws Exception {
		admin();
		InterpttService bob = bob();
		GroupDetail d = detail();
		member(d, 10003);
		// Delete in Carol's member dialog, then the confirmation; the list must shrink from 4 to
		// 3.
		tapInDialog(R.id.tv_delete_group_member);
		ok();
		until("Carol left for Bob and the admin's list", () -> !bob.isGroupMember(10003, 1001)
				&& ((ListView) d.findViewById(R.id.lv_members)).getAdapter().getCount() == 3);
	}

	@Test
	public void memberSendMessageReturnsTheChat() throws Exception {
		admin();
		GroupDetail d = detail();
		member(d, 10003);
		tapInDialog(R.id.tv_group_member_detail_send_msg);
		// Choosing to send a message finishes GroupDetail and returns Carol's uid in auto_chat_id.
		assertTrue(d.isFinishing());
		assertEquals(10003, shadowOf(d).getResultIntent().getIntExtra("auto_chat_id", 0));
	}

	@Test
	public void normalMemberMayNotAddOrRemove() throws Exception {
		// Only Bob's service is bound here, so the screen runs as a normal member.
		bindForScreens(bob());
		GroupDetail d = detail();
		// Drains the activities started while the screen opened, so the null check below reflects
		// only the bar button tap.
		while(shadowOf(d).getNextStartedActivity() != null) {
			// the permission requests of the start
		}
		tap(d, R.id.iv_bar_right);
		// For a normal member the add button starts no activity.
		assertEquals(null, shadowOf(d).getNextStartedActivity());
		member(d, 10003);
		assertEquals(View.GONE, dialog().findViewById(R.id.tv_delete_group_member).getVisibility());
	}

	@Test
	public void settingTogglesTheSixFlags() throws Exception {
		admin();
		InterpttService bob = bob();
		GroupSetting g = open(GroupSetting.class, "group_id", 1001);
		for(int id: FLAGS) {
			tap(g, id);
		}
		// The group is fetched once, so the wait below sees only changes made to this same object.
		Group b = bob.getGroup(1001);
		until("Bob sees the six", () -> b.bFreeMic && b.bForbidNormalPtt && b.bForbidNormalSeeLoc && b.bForbidNormalMessage
				&& b.bForceListen && b.bBlockM2m);
	}

	@Test
	public void settingFollowsTheGroupWeight() throws Exception {
		InterpttService admin = admin();
		InterpttService bob = bob();
		// Bob's service is bound for the screens, so GroupSetting runs as Bob while the admin
		// service is kept for setGroupRole.
		bindForScreens(bob);
		GroupSetting g = open(GroupSetting.class, "group_id", 1001);
		// As a normal member, Bob is not offered group deletion, and flag taps are refused with a
		// toast.
		assertEquals(View.GONE, g.findViewById(R.id.btn_delete_group).getVisibility());
		tap(g, R.id.iv_free_mic);
		assertEquals(g.getString(R.string.only_permit_ent_or_group_manager), ShadowToast.getTextOfLatestToast());
		// A deputy (group role 2) may toggle the member flags, but not block member-to-member or rename.
		admin.setGroupRole(10002, 1001, 2);
		// groupWeight must report 2 before the next tap, or the tap would still be refused.
		until("Bob is a deputy", () -> bob.groupWeight(10002, 1001) == 2);
		tap(g, R.id.iv_free_mic);
		until("free mic is on", () -> bob.getGroup(1001).bFreeMic);
		tap(g, R.id.iv_block_m2m);
		assertEquals(g.getString(R.string.only_permit_ent_manager), ShadowToast.getTextOfLatestToast());
		// The next expected toast has the same text as the one shown earlier, so the toasts are
		// reset to keep the old one from passing the check.
		ShadowToast.reset();
		tap(g, R.id.iv_change_group_name);
		assertEquals(g.getString(R.string.only_permit_ent_or_group_manager), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingRenamesTheGroup() throws Exception {
		admin();
		InterpttService bob = bob();
		GroupSetting g = open(GroupSetting.class, "group_id", 1001);
		tap(g, R.id.iv_change_group_name);
		// Types the new name into the rename dialog's field before confirming.
		type(R.id.et_change_group_name, "Night patrol");
		ok();
		until("Bob sees the name", () -> "Night patrol".equals(bob.getGroup(1001).name));
	}

	@Test
	public void settingDeletesTheGroupAndMembersScreensClose() throws Exception {
		InterpttService bob = bob();
		bindForScreens(bob);
		// Bob's GroupDetail is opened while his service is bound; admin() follows before the
		// admin's GroupSetting is opened.
		GroupDetail bobs = detail();
		admin();
		GroupSetting g = open(GroupSetting.class, "group_id", 1001);
		tap(g, R.id.btn_delete_group);
		ok();
		assertTrue(g.isFinishing());
		// Deletion must close Bob's open screen and remove the group from his service.
		until("Bob's screen closes", () -> bobs.isFinishing() && bob.getGroup(1001) == null);
	}
}
