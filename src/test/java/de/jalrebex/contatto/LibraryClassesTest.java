/*
 * Robolectric checks of two library classes without starting an activity. One test builds
 * MySimpleArrayAdapter rows and inspects the views that getView inflates. The other writes
 * AbtoPhoneMediaQuality into a Parcel and reads it back through CREATOR.
 */
package de.jalrebex.contatto;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.jalrebex.contatto.ui.MySimpleArrayAdapter;
import de.jalrebex.contatto.ui.MyTwoLineItemData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welrivel.api.AbtoPhoneMediaQuality;

@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {

    @Test
    public void simpleArrayAdapterMasksOnlyThePasswordRow() {
        // The adapter gets 1 as its last argument, and the test expects row 1 to show "****" while
        // row 0 shows its value unchanged.
        MyTwoLineItemData[] rows = {new MyTwoLineItemData("User", "anna"), new MyTwoLineItemData("Password", "geheim")};
        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(RuntimeEnvironment.getApplication(),
                R.layout.my_history_list_item, rows, 1);
        // getView needs a parent to inflate into. A bare FrameLayout serves, and convertView is
        // null, so each row is freshly inflated.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View user = adapter.getView(0, null, parent);
        View password = adapter.getView(1, null, parent);
        assertEquals("User", ((TextView) user.findViewById(R.id.myTwoLineListItemText1)).getText().toString());
        assertEquals("anna", ((TextView) user.findViewById(R.id.myTwoLineListItemText2)).getText().toString());
        assertEquals("Password", ((TextView) password.findViewById(R.id.myTwoLineListItemText1)).getText().toString());
        assertEquals("****", ((TextView) password.findViewById(R.id.myTwoLineListItemText2)).getText().toString());
    }

    @Test
    public void mediaQualitySurvivesAParcelRoundTrip() {
        AbtoPhoneMediaQuality q = new AbtoPhoneMediaQuality();
        // Each field gets a distinct value from 1 to 13, in the same order as the getters below. A
        // field written or read out of order then fails at its own index.
        q.setMinRtt(1); q.setMaxRtt(2); q.setAvgRtt(3);
        q.setMinBufferJitter(4); q.setMaxBufferJitter(5); q.setAvgBufferJitter(6); q.setDevBufferJitter(7);
        q.setBurstJitter(8); q.setAvgBurstJitter(9);
        q.setRxPackets(10); q.setTxPackets(11); q.setRxLostPackets(12); q.setTxLostPackets(13);
        Parcel parcel = Parcel.obtain();
        q.writeToParcel(parcel, 0);
        // Rewinding to 0 lets createFromParcel read from the first written value instead of the
        // end of the data.
        parcel.setDataPosition(0);
        AbtoPhoneMediaQuality r = AbtoPhoneMediaQuality.CREATOR.createFromParcel(parcel);
        long[] got = {r.getMinRtt(), r.getMaxRtt(), r.getAvgRtt(), r.getMinBufferJitter(), r.getMaxBufferJitter(),
                r.getAvgBufferJitter(), r.getDevBufferJitter(), r.getBurstJitter(), r.getAvgBurstJitter(),
                r.getRxPackets(), r.getTxPackets(), r.getRxLostPackets(), r.getTxLostPackets()};
        for (int i = 0; i < got.length; i++) assertEquals(i + 1, got[i]);
    }
}
