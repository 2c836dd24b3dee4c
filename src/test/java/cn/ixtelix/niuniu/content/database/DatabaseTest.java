/*
 * Robolectric tests that write users, conversations and group members through UserCache,
 * ConversationManager and NewConversationManager, read them back, and check that
 * DatabaseHelper.clear empties them while leaving the database open for a new sign-in. Both tests
 * share the Robolectric application Context, and every user lookup goes through findStored, so an
 * answer cannot come from entries that putUser left in memory.
 */
package cn.ixtelix.niuniu.content.database;

import android.content.Context;

import cn.ixtelix.niuniu.content.cache.UserCache;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.content.model.MemberModel;
import cn.ixtelix.niuniu.content.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clears the static userMap before findById, so a test sees what was stored rather than what
     * was cached; for example, after putUser for uid "1" as "Ann", findStored("1") still returns
     * "Ann" with the map empty.
     */
    private UserModel findStored(String uid) {
        UserCache.userMap.clear();
        return UserCache.findById(context, uid);
    }

    @Test
    public void tablesKeepUsersConversationsAndMembers() {
        UserCache.putUser(context, new UserModel("t", "1", "Ann", "http://p/1"));
        ConversationManager conversations = ConversationManager.createInstance();
        conversations.add(context, new ConversationModel("c1", new UserModel(null, "2", "Bo", null), null, 0, "hi", 100));
        conversations.add(context, new ConversationModel("c2", new UserModel(null, "3", "Cy", null), null, 0, "yo", 200));
        // A second add with id "c1" and a later time, 300 against 200 for c2: the test expects two
        // rows with c1 first and last message "again", so a known id replaces its row and the list
        // runs newest first.
        conversations.add(context, new ConversationModel("c1", new UserModel(null, "2", "Bo", null), null, 0, "again", 300));
        NewConversationManager members = NewConversationManager.createInstance();
        // Only the member's AccountModel is passed, yet uid "4" is later found as a user named
        // "Di", so adding a member also stores its account among the users.
        members.add(context, new MemberModel("g1", new AccountModel("4", "Di", null)));
        members.add(context, new MemberModel("g1", new AccountModel("1", "Ann", null)));
        members.add(context, new MemberModel("g2", new AccountModel("5", "Ed", null)));

        assertEquals("Ann", findStored("1").getNickname());
        assertEquals("http://p/1", findStored("1").getPhotoUrl());
        // Same uid "1" with a new name and photo: the next lookup must show the new nickname, so a
        // repeated putUser overwrites the row.
        UserCache.putUser(context, new UserModel("t", "1", "Ann Lee", "http://p/2"));
        assertEquals("Ann Lee", findStored("1").getNickname());
        List<ConversationModel> list = conversations.getConversations(context);
        assertEquals(2, list.size());
        assertEquals("c1", list.get(0).getConversationId());
        assertEquals("again", list.get(0).getLastMessage());
        assertEquals("Bo", list.get(0).getUser().getNickname());
        // Three members were added but only the two under "g1" count; the one under "g2" must not
        // appear.
        List<MemberModel> group = members.getMembers(context, "g1");
        assertEquals(2, group.size());
        assertEquals("Di", findStored("4").getNickname());
    }

    @Test
    public void clearEmptiesTablesAndDatabaseStaysUsable() {
        UserCache.putUser(context, new UserModel("t", "1", "Ann", null));
        NewConversationManager.createInstance().add(context, new MemberModel("g1", new AccountModel("4", "Di", null)));
        ConversationManager.createInstance().add(context, new ConversationModel("c1", new UserModel(null, "2", "Bo", null), null, 0, "hi", 1));

        // One row was put in each of the three stores just above, so each assertion below shows
        // that one store was emptied.
        DatabaseHelper.clear(context);

        assertNull(findStored("1"));
        assertTrue(NewConversationManager.createInstance().getMembers(context, "g1").isEmpty());
        assertTrue(ConversationManager.createInstance().getConversations(context).isEmpty());
        // sign-in follows sign-out at once
        UserCache.putUser(context, new UserModel("t2", "6", "Fay", null));
        assertEquals("Fay", findStored("6").getNickname());
    }
}
