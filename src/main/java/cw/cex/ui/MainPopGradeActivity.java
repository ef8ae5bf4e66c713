/*
 * Shows this month's daily driving grades for the current device in a window sized like a popup.
 * It asks for grades from the first of the current month up to today, cuts each date to month and
 * day, and pads the list to seven rows before binding it to the list view. The confirm button
 * closes the screen.
 */
package cw.cex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.data.FractionDay;
import cw.cex.data.util.DateTools;
import cw.cex.integrate.CEXContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainPopGradeActivity extends Activity {
    private Button btnConfirmGrade;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fraction_detail);
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        android.view.ViewGroup.LayoutParams p = getWindow().getAttributes();
        // The window is 70% of display height and full width, e.g. a 1920-pixel-high display gives
        // 1344.
        p.height = (int) (d.getHeight() * 0.7);
        p.width = (int) (d.getWidth() * 1.0);
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) p);
        
        Date nowtime =new Date();
        Calendar cl = Calendar.getInstance();
		Date date = cl.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String backTime = sdf.format(date);
		String[] ft=backTime.split("-");
		// Today's yyyy-MM-dd date with the day part replaced by 01 gives the start of the range.
		String frontTime = ft[0]+"-"+ft[1]+"-"+"01";
        ArrayList<FractionDay> list = CEXContext.getDrivingBehaviorOptimization(CEXContext
                .getCurrentCexNumber()).getDrivingBehaviorGradeDetail(frontTime, backTime);
        for (int i = 0; i < list.size(); i++) {
            String[] dateParts = list.get(i).getDate().split("-");
            // Only dates with exactly three dash-separated parts become "MM-dd"; others stay as
            // they are.
            if (dateParts.length == 3) 
                list.get(i).setDate(String.format("%s-%s", dateParts[1], dateParts[2]));
        }
        // Pad the list so that at least seven rows are shown
        int minSize = 7 - list.size();
        // For example, 3 results get 4 empty FractionDay rows added, and 7 or more get none.
        if (minSize > 0) {
            for (int i = 0; i < minSize; i++) {
                list.add(new FractionDay());
            }
        }
        FractionDaysAdapter adapter = new FractionDaysAdapter(this, list);
        ListView fractionListView = (ListView) findViewById(R.id.main_fraction_listview);
        TextView dateTV = (TextView)findViewById(R.id.main_fraction_month);
        // The label is DateTools.getMonth() followed by the month suffix string.
        dateTV.setText(DateTools.getMonth()+getResources().getString(R.string.mileagefuel_chart_xmonth));
        fractionListView.setAdapter(adapter);
        this.btnConfirmGrade = (Button) findViewById(R.id.main_fraction_btn);
        btnConfirmGrade.setOnClickListener(new Button.OnClickListener() 
        {          
        	public void onClick(View v){
        		finish();
        	}
        });
    }
}
