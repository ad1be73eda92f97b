package kr.co.tordetor.hellolms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginActivityTest extends HostTest {

    @Test
    public void startListsColleges() {
        grantPermissions();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.login_list_college);
        assertNotNull(list);
        idleUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
    }
}
