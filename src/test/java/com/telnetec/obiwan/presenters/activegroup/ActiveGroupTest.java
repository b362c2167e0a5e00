package com.telnetec.obiwan.presenters.activegroup;

import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveGroupTest {

    @Test
    public void joiningAGroupOpensItsEventChannelAndMakesItActiveWhileShown() {
        ActiveGroupRun.joinEchoChamber();
        // The screen starts the event service, which opens the channel; bound to the service,
        // the screen asks for the members' live statuses, and the server's configuration says so.
        AppRun.await(() -> TelneTec.isApiChannelStateOpen()
                && "active".equals(((TelneTec) RuntimeEnvironment.getApplication()).getStateManager().getCurrentVerbosity()));
    }
}
