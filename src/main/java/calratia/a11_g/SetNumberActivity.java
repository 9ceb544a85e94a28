/*
 * Lets the user pick one setting on rotating wheels and hands the choice back to the activity that
 * started it. onCreate reads the extras "Id" (a view id written as text) and "value", then picks a
 * layout by that id. It splits the value into wheel positions: whole parts, tenths, hex digits or
 * list indices. getValue reverses that split for the same id, reading the wheel positions and the
 * shared Arr list back into a string. btn_Click sends Id and that string back with RESULT_OK for
 * button_set, or RESULT_CANCELED for button_cancel, and then finishes, so each onCreate branch and
 * its getValue case must change together.
 */
package calratia.a11_g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Picker state lives in fields because getValue runs from btn_Click long after onCreate, and it
 * must read the same wheels and list that the setup branch chose.
 */
public class SetNumberActivity extends Activity {
	
	/**
	 * Up to six pickers. Each onCreate branch either gives a wheel an adapter and a start position
	 * or hides it with GONE, and getValue reads only the wheels that its matching branch set up.
	 * wheel5 and wheel6 are used only by the six-digit hex Info screen.
	 */
	WheelView wheel1, wheel2,wheel3,wheel4,wheel5,wheel6;
	/**
	 * Adapter over the metrika or state list; it is assigned only in those two branches.
	 */
	ArrayWheelAdapter<String> stateAdapter;
	
	/**
	 * List bound to wheel2 in the list-based level branches. getValue reads the chosen entry's
	 * text from it, so it must still be the array onCreate bound.
	 */
	String [] Arr;
	
	/**
	 * Id of the button that opened this screen, parsed from the "Id" extra. It selects both the
	 * setup branch and the getValue formula, and btn_Click sends it back unchanged.
	 */
	int Id; //View_ID
	/**
	 * Set to this activity and used only to reach the display metrics when sizing the hex wheels.
	 */
	Context ctx;
	
	/**
	 * Builds the picker for the requesting button. Both extras are read without checks, so a
	 * missing extra, or a value whose text does not parse the way the chosen branch expects,
	 * throws here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_number);
		
		
		/* Set a fixed orientation (portrait) */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	        
		// Id arrives as text and is parsed below. The value is parsed inside each branch as an
		// int, a float, a hex string or an hours-and-minutes text.
		String s_idx =getIntent().getExtras().getString("Id");
		String s_val =  getIntent().getExtras().getString("value");
		this.ctx = this;
		
		// The two extra wheels start hidden; only the six-digit hex Info case makes them visible
		// again.
		wheel5 = (WheelView) findViewById(R.id.wheel5);
		wheel5.setVisibility(View.GONE);	
				 
		wheel6 = (WheelView) findViewById(R.id.wheel6);
		wheel6.setVisibility(View.GONE);	
		
		// Integer.valueOf throws on text that is not a base 10 int, so the caller must send the id
		// number written in decimal, the same form btn_Click returns.
		Id = Integer.valueOf(s_idx);
        // Each case sets the title in textView1 and hides the labels and wheels it does not use.
        // It sets each used wheel's start position as an index into that wheel's adapter, so the
        // index is the value minus the adapter's first number. An Id that matches no case leaves
        // the layout as inflated.
        switch (Id) {
        
            case R.id.button_delay:
                 
            	TextView t1 = (TextView)findViewById(R.id.textView1);
            	t1.setText(R.string.Delay_Off);
            	
            	TextView t2 = (TextView)findViewById(R.id.textView2);
            	t2.setText(" час");
            	
            	TextView t3 = (TextView)findViewById(R.id.textView3);
            	t3.setText(" мин");
            	
            	wheel1 = (WheelView) findViewById(R.id.wheel1);
        		// The hour wheel starts at 0, so its position equals the hour count.
        		NumericWheelAdapter w1Adapter = new NumericWheelAdapter(this, 0, 8,"%d");
        		wheel1.setViewAdapter(w1Adapter);
        		
            	// Expects the delay text as hours, then minutes, each one run of digits, the
            	// layout getValue builds, e.g. "2ч 05м" gives hour 2 and minutes 5.
            	String[] hoursMinutes = s_val.split("\\D+");
            	// Position equals the parsed hour, because the adapter's first number is 0.
            	int val = Integer.parseInt(hoursMinutes[0]);
            	wheel1.setCurrentItem(val) ;
            	
            	 wheel3 = (WheelView) findViewById(R.id.wheel3);
         		// Minutes 0 to 59 shown with two digits; position equals the minute, so 30 lands
         		// on position 30.
         		NumericWheelAdapter w3Adapter = new NumericWheelAdapter(this, 0, 59,"%02d");
         		wheel3.setViewAdapter(w3Adapter);
    
            	val= Integer.parseInt(hoursMinutes[1]);
            	wheel3.setCurrentItem(val) ;
            	
            	// The delay screen uses only the hour and minute wheels, so the middle wheel and
            	// the last wheel are hidden.
            	wheel2 = (WheelView) findViewById(R.id.wheel2);
            	wheel2.setVisibility(View.GONE);	
            	
            	wheel4 = (WheelView) findViewById(R.id.wheel4);
            	wheel4.setVisibility(View.GONE);
            	
                    break;
                
 
            case R.id.button_Z:
                 
            	TextView t1x= (TextView)findViewById(R.id.textView1);
            	t1x.setText(R.string.Z_Ohm);
            	
            	TextView t2x = (TextView)findViewById(R.id.textView2);
            	t2x.setVisibility(View.GONE);
            	
            	TextView t3x= (TextView)findViewById(R.id.textView3);
            	t3x.setVisibility(View.GONE);
            	
            
            	wheel1 = (WheelView) findViewById(R.id.wheel1);
        		// Shows tens from 3 to 150, so positions 0 to 147 stand for 30 up to 1500 in steps
        		// of ten.
        		NumericWheelAdapter w1aAdapter = new NumericWheelAdapter(this, 3, 150,"%03d");
        		wheel1.setViewAdapter(w1aAdapter);
        		
        		float valx = Float.parseFloat(s_val);
        		 
        		
            	// Tens count minus the adapter start: 456 gives (int)45.6 - 3 = 42, which shows as
            	// 045.
            	int valxx = (int) (valx / 10) - 3;
            	wheel1.setCurrentItem(valxx) ;
            	
            	wheel2 = (WheelView) findViewById(R.id.wheel2);
         		NumericWheelAdapter w2Adapter = new NumericWheelAdapter(this, 0, 9,"%d");
         		wheel2.setViewAdapter(w2Adapter);
    
            	
            	// Units digit: 456 - 45*10 = 6. The int casts drop any fraction, so 456.7 also
            	// gives 6.
            	valxx=  (int) valx -  (int) (valx / 10) * 10;
            	wheel2.setCurrentItem(valxx) ;
            	
            	wheel3 = (WheelView) findViewById(R.id.wheel3);
            	wheel3.setVisibility(View.GONE);	
            	
            	wheel4 = (WheelView) findViewById(R.id.wheel4);
            	wheel4.setVisibility(View.GONE);
            	
    
            	
                    break;
                
                
            case R.id.button_bat1:
                 
            	TextView t1a= (TextView)findViewById(R.id.textView1);
            	t1a.setText(R.string.BAT_ATTENUATION );
            	
            	TextView t2a = (TextView)findViewById(R.id.textView2);
            	t2a.setVisibility(View.GONE);
            	
            	TextView t3a= (TextView)findViewById(R.id.textView3);
            	t3a.setVisibility(View.GONE);
            	
            	wheel1 = (WheelView) findViewById(R.id.wheel1);
        		// The range is 10 to 30, so position = value - 10; 25 lands on position 15, and
        		// getValue adds the 10 back.
        		NumericWheelAdapter w1bAdapter = new NumericWheelAdapter(this, 10, 30,"%02d");
        		wheel1.setViewAdapter(w1bAdapter);
        		
            	int vala = Integer.parseInt(s_val);
            	vala = vala-10;            	
            	wheel1.setCurrentItem(vala) ;
            	
            	
        		// set wheel layout params.
        		ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        		// FILL_PARENT width stretches the only visible wheel across the row.
        		wheel1.setLayoutParams(layoutParams);
            	
            	wheel2 = (WheelView) findViewById(R.id.wheel2);
            	wheel2.setVisibility(View.GONE);	
            	
            	wheel3 = (WheelView) findViewById(R.id.wheel3);
            	wheel3.setVisibility(View.GONE);
            	
            	wheel4 = (WheelView) findViewById(R.id.wheel4);
            	wheel4.setVisibility(View.GONE);
                break;
                
            case R.id.button_bat2:
                 
        	TextView t11a= (TextView)findViewById(R.id.textView1);
        	t11a.setText(R.string.BAT_OFF );
        	
        	TextView t22a = (TextView)findViewById(R.id.textView2);
        	t22a.setVisibility(View.GONE);
        	
        	TextView t33a= (TextView)findViewById(R.id.textView3);
        	t33a.setVisibility(View.GONE);
        	
        	wheel1 = (WheelView) findViewById(R.id.wheel1);
    		// Same scheme as bat1 with a lower bound of 2: the value 7 lands on position 5, and
    		// getValue adds 2 back.
    		NumericWheelAdapter w2bAdapter = new NumericWheelAdapter(this, 2, 30,"%02d");
    		wheel1.setViewAdapter(w2bAdapter);
    		
        	int valb = Integer.parseInt(s_val);
        	valb = valb-2;            	
        	wheel1.setCurrentItem(valb) ;
        	
        	
    		// set wheel layout params.
    		ViewGroup.LayoutParams layoutParamsx = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    		wheel1.setLayoutParams(layoutParamsx);
        	
        	wheel2 = (WheelView) findViewById(R.id.wheel2);
        	wheel2.setVisibility(View.GONE);	
        	
        	wheel3 = (WheelView) findViewById(R.id.wheel3);
        	wheel3.setVisibility(View.GONE);
        	
        	wheel4 = (WheelView) findViewById(R.id.wheel4);
        	wheel4.setVisibility(View.GONE);
        	
            break;
                
            case R.id.button_Level_base:
                 
        		 // Parsed first, since both wheels below take their positions from it.
        		 float vall = Float.parseFloat(s_val);
        		 
        		TextView t1l= (TextView)findViewById(R.id.textView1);
            	t1l.setText(R.string.Level_Base );
            	
            	TextView t2l = (TextView)findViewById(R.id.textView2);
            	t2l.setVisibility(View.VISIBLE);
            	
            	TextView t3l= (TextView)findViewById(R.id.textView3);
            	t3l.setVisibility(View.GONE);
            	
            	 	// Kept in the field so that getValue reads the same list this branch binds.
            	 	Arr=  GlobalVars.LevBase_Array;
            	 	
            	 	wheel2 = (WheelView) findViewById(R.id.wheel2);
                	 ArrayWheelAdapter<String> w2lAdapter = new ArrayWheelAdapter<String>(this, Arr);
                	wheel2.setViewAdapter(w2lAdapter);
             
        		  // Whole part to list slot. The cast truncates toward zero, so -0.4 and 0.4 both
        		  // give 0. idx is declared in the switch block, so later cases reuse it and must
        		  // assign it before reading it.
        		  int idx= (int) vall-GlobalVars.Lbase_min;
        		 // Values above -0.05 move one slot further, so a value that displays as negative
        		 // stays one slot before the non-negative ones. With Lbase_min of -10, -0.4 lands
        		 // on slot 10 and 0.4 on slot 11. getValue uses a '-' in the entry text to decide
        		 // whether the tenths are subtracted.
        		 if (vall>-0.05) 
        			 idx++;  //если vall = 0,000, then -0 не проходит
        		 wheel2.setCurrentItem(idx);
        		 
        		 wheel3 = (WheelView) findViewById(R.id.wheel3);
        		 NumericWheelAdapter w3lAdapter = new NumericWheelAdapter(this, 0, 9,"%d");
        		 wheel3.setViewAdapter(w3lAdapter);
             	 // Tenths from the absolute fraction, rounded: -3.4 gives 10*0.4 + 0.5 = 4.5, cast
             	 // to 4. The +0.5 keeps a float such as 0.39999 from dropping to 3.
             	 idx= (int) ( 10* Math.abs(vall -  (int) (vall ))+0.5) ;
             	wheel3.setCurrentItem(idx) ;            	
            	
            	wheel1 = (WheelView) findViewById(R.id.wheel1);
            	wheel1.setVisibility(View.GONE);	
            	
            	
            	wheel4 = (WheelView) findViewById(R.id.wheel4);
            	wheel4.setVisibility(View.GONE);
            	
            	
            	   	
            
                    break;
            case R.id.button_Freq:
                 
            	TextView t1f = (TextView)findViewById(R.id.textView1);
            	t1f.setText(R.string.freq_kHz);
            	
            	TextView t3f = (TextView)findViewById(R.id.textView3);
            	t3f.setVisibility(View.GONE);
            	
            	wheel1 = (WheelView) findViewById(R.id.wheel1);
         		// The frequency is split into hundreds (0 to 10), units (0 to 99), hundredths (0
         		// to 99) and thousandths (0 to 9). getValue sums them back, so 123.456 becomes
         		// 1*100 + 23 + 45/100 + 6/1000.
         		NumericWheelAdapter w1frAdapter = new NumericWheelAdapter(this, 00, 10,  "%02d");
             	wheel1.setViewAdapter(w1frAdapter);
             	float valf = Float.parseFloat(s_val);
             	// Hundreds: (int)(123.456/100) = 1. Position equals the digit, since the adapter
             	// starts at 0.
             	idx=  (int) (valf/100);
             	wheel1.setCurrentItem(idx) ;
             	
         		 	wheel2 = (WheelView) findViewById(R.id.wheel2);
             		NumericWheelAdapter w2fAdapter = new NumericWheelAdapter(this, 00, 99, "%02d");
             		wheel2.setViewAdapter(w2fAdapter);
                	 // Remainder below 100: 123 - 1*100 = 23.
                	 idx=  (int) valf -  (int) (valf /100) *100;
                	wheel2.setCurrentItem(idx) ;  
            	
            	wheel3 = (WheelView) findViewById(R.id.wheel3);
         		NumericWheelAdapter wa3Adapter = new NumericWheelAdapter(this, 0, 99, "%02d");
         		wheel3.setViewAdapter(wa3Adapter);
             
         		 // Hundredths, truncated with only a +0.05 margin: 100*0.456 + 0.05 = 45.65, cast
         		 // to 45.
         		 idx=  (int) (100* (valf- (int)  valf)+0.05);            	
            	wheel3.setCurrentItem(idx) ;
            	
            	wheel4 = (WheelView) findViewById(R.id.wheel4);
         		NumericWheelAdapter w4fAdapter = new NumericWheelAdapter(this, 00, 9, "%1d");
         		wheel4.setViewAdapter(w4fAdapter);
         		// Thousandths come from the fraction of 100*value: 12345.6 leaves 0.6, and 10*0.6
         		// + 0.5 = 6.5 is cast to 6.
         		idx= (int) (10* (100 * valf - (int) (100 * valf)) + 0.5);
         		wheel4.setCurrentItem(idx);
         		
                    break;
            
            case R.id.btn_Freq1:
            // Both frequency buttons use the same four-wheel split as button_Freq, with separate
            // local names.
            case R.id.btn_Freq2:
                 
            	TextView t1ff = (TextView)findViewById(R.id.textView1);
            	t1ff.setText(R.string.freq_kHz);
            	
            	TextView t3ff = (TextView)findViewById(R.id.textView3);
            	t3ff.setVisibility(View.GONE);
            	
            	wheel1 = (WheelView) findViewById(R.id.wheel1);
         		NumericWheelAdapter w1fAdapter = new NumericWheelAdapter(this, 00, 10,  "%02d");
             	wheel1.setViewAdapter(w1fAdapter);
             	float valff = Float.parseFloat(s_val);
             	int idxff=  (int) (valff/100);
             	wheel1.setCurrentItem(idxff) ;
             	
         		 	wheel2 = (WheelView) findViewById(R.id.wheel2);
             		NumericWheelAdapter w2ffAdapter = new NumericWheelAdapter(this, 00, 99, "%02d");
             		wheel2.setViewAdapter(w2ffAdapter);
                	 idxff=  (int) valff -  (int) (valff /100) *100;
                	wheel2.setCurrentItem(idxff) ;  
            	
            	wheel3 = (WheelView) findViewById(R.id.wheel3);
         		NumericWheelAdapter wa3ffAdapter = new NumericWheelAdapter(this, 0, 99, "%02d");
         		wheel3.setViewAdapter(wa3ffAdapter);
             
         		 idxff=  (int) (100* (valff- (int)  valff)+0.05);            	
            	wheel3.setCurrentItem(idxff) ;
            	
            	wheel4 = (WheelView) findViewById(R.id.wheel4);
         		NumericWheelAdapter w4ffAdapter = new NumericWheelAdapter(this, 00, 9, "%1d");
         		wheel4.setViewAdapter(w4ffAdapter);
         		idxff= (int) (10* (100 * valff - (int) (100 * valff)) + 0.5);
         		wheel4.setCurrentItem(idxff);
         		
                    break;
            case R.id.btn_Lev1:
            case R.id.btn_Lev2:
            	// The two level buttons share the screen and differ only in range: btn_Lev1 covers
            	// 0 to 20, btn_Lev2 covers -30 to -15. getValue takes the same Lmin values.
            	int Lmax, Lmin;
            	// Bounds come from GlobalVars, and the wheel2 adapter below spans Lmin to Lmax.
            	Lmax = GlobalVars.Lmax_Lev1;
            	Lmin = GlobalVars.Lmin_Lev1;
            	if (Id==R.id.btn_Lev2) {
            		Lmax = GlobalVars.Lmax_Lev2;
                	Lmin = GlobalVars.Lmin_Lev2;
            	}
            	
            	 float vallds = Float.parseFloat(s_val);
        		TextView t1lds= (TextView)findViewById(R.id.textView1);
            	t1lds.setText(R.string.level_dBm);
            	
            	TextView t3lds= (TextView)findViewById(R.id.textView3);
            	t3lds.setVisibility(View.GONE);
            	
            	wheel1 = (WheelView) findViewById(R.id.wheel1);
            	wheel1.setVisibility(View.GONE);
            	
            	wheel2 = (WheelView) findViewById(R.id.wheel2);
         		 NumericWheelAdapter w2ldsAdapter = new NumericWheelAdapter(this, Lmin, Lmax,"%02d");
         		wheel2.setViewAdapter(w2ldsAdapter);
         		            	             	
            	 // Position is the whole part minus Lmin. With Lmin of -30, -17.3 gives -17 + 30 =
            	 // 13. getValue restores the sign of the tenths from whether Lmin plus the
            	 // position is below zero.
            	 int idxds= (int) vallds -Lmin;
            	wheel2.setCurrentItem(idxds) ;
            	
            	wheel3 = (WheelView) findViewById(R.id.wheel3);
         		NumericWheelAdapter w3ldsAdapter = new NumericWheelAdapter(this, 00, 9,"%d");
         		wheel3.setViewAdapter(w3ldsAdapter);
             	 // Tenths of the absolute fraction, rounded: -17.3 gives 3.5, cast to 3. getValue
             	 // subtracts it again because -17 is negative.
             	 idxds= (int) ( 10* Math.abs(vallds -  (int) (vallds ))+0.5) ;
         		
             	wheel3.setCurrentItem(idxds) ;
             	
            	wheel4 = (WheelView) findViewById(R.id.wheel4);
            	wheel4.setVisibility(View.GONE);
            		
            	
                    break;
             
            
            case R.id.btn_LevReal1:
            case R.id.btn_LevReal2:
                 
            		// valr declared here is also assigned and used by Info case 3 further down the
            		// same switch block.
            		float valr = Float.parseFloat(s_val);
            		TextView t3r = (TextView)findViewById(R.id.textView3);
                	t3r.setVisibility(View.GONE);
                	
            		TextView t1r= (TextView)findViewById(R.id.textView1);
                	t1r.setText(R.string.Level_Real );
                	
                	// getValue reads the chosen entry's text back through Arr, as in the
                	// base-level branch.
                	Arr=  GlobalVars.LevReal_Array;
            		
                	wheel1 = (WheelView) findViewById(R.id.wheel1);
                	wheel1.setVisibility(View.GONE);
                	
                	
                	wheel2 = (WheelView) findViewById(R.id.wheel2);
                	 ArrayWheelAdapter<String> w2rAdapter = new ArrayWheelAdapter<String>(this, Arr);
                	wheel2.setViewAdapter(w2rAdapter);
                	
                  // Same list-slot scheme as the base level, but the threshold is -0.005 because
                  // this value carries hundredths; -0.004 counts as non-negative.
                  idx= (int) valr-GlobalVars.Lreal_min;
                 if (valr>-0.005) 
                	 idx++;  //если vall = 0,000, then -0 не проходит
                 wheel2.setCurrentItem(idx);
                 
                 wheel3 = (WheelView) findViewById(R.id.wheel3);
         		NumericWheelAdapter w3rAdapter = new NumericWheelAdapter(this, 00, 9,"%d");
         		wheel3.setViewAdapter(w3rAdapter);
                   // Tenths, truncated with a +0.05 margin: -2.37 gives 3.7 + 0.05, cast to 3.
                   idx= (int) (Math.abs( valr - (int) valr) * 10+0.05) ;
                 wheel3.setCurrentItem(idx);
                 
             	wheel4 = (WheelView) findViewById(R.id.wheel4);
         		NumericWheelAdapter w4rAdapter = new NumericWheelAdapter(this, 00, 9,"%d");
         		wheel4.setViewAdapter(w4rAdapter);
                   // Hundredths come from the fraction of 10*value: -23.7 leaves 0.7, and 0.7*10 +
                   // 0.5 is cast to 7. getValue then rebuilds -2 - 0.3 - 0.07 = -2.37.
                   idx= (int) (Math.abs( 10 * valr - (int) (10 * valr)) * 10+0.5) ;
                 wheel4.setCurrentItem(idx);
             	
            
                    break;
                    
            case R.id.listView_Info:
            	
            	TextView t1i, t2i, t3i;
        		
        		// Info_Pos picks one of four formats, and the title is the abouts entry at that
        		// same index.
        		switch (GlobalVars.Info_Pos)
        						{
        									case 0:
        											t1i = (TextView)findViewById(R.id.textView1);
        											t1i.setText(GlobalVars.abouts[GlobalVars.Info_Pos]);
        											
        											t2i = (TextView)findViewById(R.id.textView2);
        											t2i.setVisibility(View.GONE);
        											
        											t3i = (TextView)findViewById(R.id.textView3);
        											t3i.setVisibility(View.GONE);
        											
        					        				wheel1 = (WheelView) findViewById(R.id.wheel1);
        					        		 		// Two pairs of decimal digits: 1234 splits into 12
        					        		 		// on wheel1 and 34 on wheel2, and getValue rebuilds
        					        		 		// 12*100 + 34.
        					        		 		NumericWheelAdapter w1a_iAdapter = new NumericWheelAdapter(this, 00, 99, "%02d");
        					        		 		wheel1.setViewAdapter(w1a_iAdapter);
        				        		
        					             	// vali and idxi are declared here and reused by the
        					             	// later Info cases, which assign them first.
        					             	int vali = Integer.parseInt(s_val);
        					            	int idxi= vali/100;
        					            	wheel1.setCurrentItem(idxi) ;
        					            	
        					            	
        					            	wheel2 = (WheelView) findViewById(R.id.wheel2);
        					        		NumericWheelAdapter w2a_iAdapter = new NumericWheelAdapter(this, 00, 99, "%02d");
        					        		wheel2.setViewAdapter(w2a_iAdapter);
        					        		
        									 idxi=  vali -  (vali/100) *100;
        					             	wheel2.setCurrentItem(idxi);
        					             	
        					             	
        											wheel3 = (WheelView) findViewById(R.id.wheel3);
        							            	wheel3.setVisibility(View.GONE);	
        							            	
        							            	wheel4 = (WheelView) findViewById(R.id.wheel4);
        							            	wheel4.setVisibility(View.GONE);
        							            	
        							            	
        					        		break;
        					        		
        					        	case 1:
        					        		t1i = (TextView)findViewById(R.id.textView1);
        									t1i.setText(GlobalVars.abouts[GlobalVars.Info_Pos]);
        									
        									t2i = (TextView)findViewById(R.id.textView2);
        									t2i.setVisibility(View.GONE);
        									
        									t3i = (TextView)findViewById(R.id.textView3);
        									t3i.setVisibility(View.GONE);
        									
        									// The value is read as hex, and six wheels each take
        									// one nibble, from bits 20-23 down to bits 0-3.
        									// "1A2B3C" lands as 1, A, 2, B, 3, C. Bits above 23
        									// are not shown.
        									vali = Integer.parseInt(s_val, 16); //hex
        									// One 0-to-F adapter instance is shared by all six
        									// wheels.
        									NumericWheelAdapter w1b_iAdapter = new NumericWheelAdapter(this, 00,0xF, "%X");
        									
        									// set item width
        									int px = (int)(50 *(this.ctx.getResources().getDisplayMetrics().densityDpi / 160f));
        									
        									// px is 50 dp in pixels, 50 times densityDpi/160; at
        									// 320 dpi that is 100 px. Every hex wheel gets this
        									// minimum width.
        									wheel1 = (WheelView) findViewById(R.id.wheel1);
        					        		wheel1.setMinimumWidth(px); // px
        					        		wheel1.setViewAdapter(w1b_iAdapter);
        				        		
        					             	idxi=  (0xF00000 &vali)>>20;
        					             	wheel1.setCurrentItem(idxi) ;
        					            	
        					            	
        					            	wheel2 = (WheelView) findViewById(R.id.wheel2);
        					            	wheel2.setMinimumWidth(px); // px
        					        		wheel2.setViewAdapter(w1b_iAdapter);
        					        		
        									idxi=  (0xF0000 &vali)>>16;
        					             	wheel2.setCurrentItem(idxi);
        					             	
        					             	
        					             	wheel3 = (WheelView) findViewById(R.id.wheel3);
        					             	wheel3.setMinimumWidth(px); // px
        					        		wheel3.setViewAdapter(w1b_iAdapter);
        					        		
        									idxi=  (0xF000 &vali)>>12;
        					             	wheel3.setCurrentItem(idxi);
        					             	
        					             	
        					             	wheel4 = (WheelView) findViewById(R.id.wheel4);
        					             	wheel4.setMinimumWidth(px); // px
        					        		wheel4.setViewAdapter(w1b_iAdapter);
        					        		
        									idxi=  (0xF00 &vali)>>8;
        					             	wheel4.setCurrentItem(idxi);
        					             	
        					             	
        					             	// wheel5 and wheel6 were hidden at the top of onCreate
        					             	// and are shown only in this case.
        					             	wheel5 = (WheelView) findViewById(R.id.wheel5);
        					             	wheel5.setMinimumWidth(px); // px
        					             	wheel5.setVisibility(View.VISIBLE);	
        					            	
        					            	wheel6= (WheelView) findViewById(R.id.wheel6);
        					            	wheel6.setMinimumWidth(px); // px
        					            	wheel6.setVisibility(View.VISIBLE); 
        					        		wheel6.setViewAdapter(w1b_iAdapter);
        					        		
        					            	wheel5.setViewAdapter(w1b_iAdapter);
        									idxi=  (0xF0 &vali)>>4;
        					             	wheel5.setCurrentItem(idxi);
        					             	
        					             	// The lowest nibble needs no shift.
        					             	wheel6.setCurrentItem(0xF & vali);
        					             
        									break;
        							    
        													
        						case 2:
        									t1i = (TextView)findViewById(R.id.textView1);
											t1i.setText(GlobalVars.abouts[GlobalVars.Info_Pos]);
											
											t2i = (TextView)findViewById(R.id.textView2);
											t2i.setVisibility(View.GONE);
											
											t3i = (TextView)findViewById(R.id.textView3);
											t3i.setVisibility(View.GONE);
											
					        				wheel1 = (WheelView) findViewById(R.id.wheel1);
					        		 		NumericWheelAdapter w1c_iAdapter = new NumericWheelAdapter(this, 00, 0xF, "%X");
					        		 		wheel1.setViewAdapter(w1c_iAdapter);
				        		
					             	// Three nibbles: "3F7" gives 3, F and 7, taken from bits 8-11,
					             	// 4-7 and 0-3.
					             	vali = Integer.parseInt(s_val, 16); //hex
					            	idxi=  (vali&0xF00)>>8;
					            	wheel1.setCurrentItem(idxi) ;
					            	
					            	wheel2 = (WheelView) findViewById(R.id.wheel2);
					            	NumericWheelAdapter w2c_iAdapter = new NumericWheelAdapter(this, 00, 0xF, "%X");
					        		
					            	wheel2.setViewAdapter(w2c_iAdapter);
					        		
									 idxi=  (vali&0xF0)>>4;
					             	wheel2.setCurrentItem(idxi) ;  
									
											wheel3 = (WheelView) findViewById(R.id.wheel3);
							            	 w2c_iAdapter = new NumericWheelAdapter(this, 00, 0xF, "%X");
							        		wheel3.setViewAdapter(w2c_iAdapter);
								    
										 idxi=  (vali&0xF);
						             	wheel3.setCurrentItem(idxi) ;
							            	
							            	wheel4 = (WheelView) findViewById(R.id.wheel4);
							            	wheel4.setVisibility(View.GONE);	
						        		break;
						        		
        									
        						case 3:
        								 // Whole part goes on wheel2 (1 to 9) and hundredths on
        								 // wheel3.
        								 valr = Float.parseFloat(s_val);
        									TextView t3r1 = (TextView)findViewById(R.id.textView3);
        									t3r1.setVisibility(View.GONE);
        									
        									TextView t1r1= (TextView)findViewById(R.id.textView1);
        									t1r1.setText(GlobalVars.abouts[GlobalVars.Info_Pos] );
        									
        									wheel1 = (WheelView) findViewById(R.id.wheel1);
        									wheel1.setVisibility(View.GONE);
        									
        									
        									wheel2 = (WheelView) findViewById(R.id.wheel2);
        									NumericWheelAdapter w2i3Adapter = new NumericWheelAdapter(this, 1, 9,"%d");
        									wheel2.setViewAdapter(w2i3Adapter);
        									
        									 // The adapter starts at 1, so 2.45 lands on position
        									 // 1, and getValue adds the 1 back.
        									 idxi= (int) valr-1;
        									wheel2.setCurrentItem(idxi);
        									
        									wheel3 = (WheelView) findViewById(R.id.wheel3);
        									NumericWheelAdapter w3i3Adapter = new NumericWheelAdapter(this, 00, 99,"%02d");
        									wheel3.setViewAdapter(w3i3Adapter);
        									 // Hundredths, rounded: 0.45*100 + 0.5 = 45.5, cast to
        									 // 45.
        									 idxi= (int) (Math.abs( valr - (int) valr) * 100 + 0.5) ;
        									wheel3.setCurrentItem(idxi);
        									
        									wheel4 = (WheelView) findViewById(R.id.wheel4);
        							    	wheel4.setVisibility(View.GONE);	
        							    	
        		
        								break;
        								
        		}

                    break;
                    
                    
            case R.id.button_metrika:
            	
            	TextView t1m = (TextView)findViewById(R.id.textView1);
            	t1m.setText(R.string.Level_Metrika);
            	
            	TextView t2m = (TextView)findViewById(R.id.textView2);
            	t2m.setVisibility(View.GONE);
            	
            	TextView t3m = (TextView)findViewById(R.id.textView3);
            	t3m.setVisibility(View.GONE);
            	         	 	
            	 	wheel1 = (WheelView) findViewById(R.id.wheel1);
                	 // Entries come from metrikaArray. The start position is GlobalVars.iMetrika,
                	 // not the value extra.
                	 stateAdapter = new ArrayWheelAdapter<String>(this, GlobalVars.metrikaArray);
                		wheel1.setViewAdapter(stateAdapter);
                		// set wheel layout params.
                		ViewGroup.LayoutParams layoutParamsm = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                		wheel1.setLayoutParams(layoutParamsm);

                	//  Set default value 
                	wheel1.setCurrentItem(GlobalVars.iMetrika);
                	 
                	 
                	 wheel2 = (WheelView) findViewById(R.id.wheel2);
                 	wheel2.setVisibility(View.GONE);
                	
                	
                	wheel3 = (WheelView) findViewById(R.id.wheel3);
                 	wheel3.setVisibility(View.GONE);
                 	
                 	wheel4 = (WheelView) findViewById(R.id.wheel4);
                 	wheel4.setVisibility(View.GONE);
            	
                    break;
                    
            case R.id.button_state:
            	
            	TextView t1ns = (TextView)findViewById(R.id.textView1);
            	t1ns.setText(R.string.SELECT_STATE);
            	
            	TextView t2ns = (TextView)findViewById(R.id.textView2);
            	t2ns.setVisibility(View.GONE);
            	
            	TextView t3ns = (TextView)findViewById(R.id.textView3);
            	t3ns.setVisibility(View.GONE);
            	
            	
            	 	
            	 	wheel1 = (WheelView) findViewById(R.id.wheel1);
                	 // State list. The start position is GlobalVars.iState, and getValue returns
                	 // the chosen position as a number, not the entry text.
                	 stateAdapter = new ArrayWheelAdapter<String>(this, GlobalVars.stateArray);
                		wheel1.setViewAdapter(stateAdapter);
                		
                	//  Set default value 
                	wheel1.setCurrentItem(GlobalVars.iState);
                	 
                	 
                	 // set wheel layout params.
             		ViewGroup.LayoutParams layoutParamss = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
             		wheel1.setLayoutParams(layoutParamss);

                	 wheel2 = (WheelView) findViewById(R.id.wheel2);
                 	wheel2.setVisibility(View.GONE);
                	
                	
                	wheel3 = (WheelView) findViewById(R.id.wheel3);
                 	wheel3.setVisibility(View.GONE);
                 	
                 	wheel4 = (WheelView) findViewById(R.id.wheel4);
                 	wheel4.setVisibility(View.GONE);
                 	   	
            
            
                    break;
                
                
            case R.id.button_Level:
            		
            		float valnew = Float.parseFloat(s_val);
            		TextView t3n = (TextView)findViewById(R.id.textView3);
                	t3n.setVisibility(View.GONE);
                	
            		TextView t1nn= (TextView)findViewById(R.id.textView1);
                	// The title joins the level label with the unit name at position iMetrika.
                	t1nn.setText(GlobalVars.strLevel + ", " + GlobalVars.metrikaArray[GlobalVars.iMetrika] );
                	
                	 
                	// iMetrika picks the unit. A unit outside the listed cases sets up no wheels,
                	// and getValue then returns an empty string.
                	switch (GlobalVars.iMetrika)
                								{
                										case GlobalVars.idx_dBm: case GlobalVars.idx_dB: case GlobalVars.idx_dBm0:
                														// Exactly one of these ifs matches, since the case
                														// labels already limit iMetrika to these three
                														// units.
                														if (GlobalVars.iMetrika==GlobalVars.idx_dBm)	Arr=  GlobalVars.dBm_Array; 
                														if (GlobalVars.iMetrika==GlobalVars.idx_dB)	Arr=  GlobalVars.dB_Array;
                														if (GlobalVars.iMetrika==GlobalVars.idx_dBm0)	Arr=  GlobalVars.dBm0_Array;
                											
                									    		 
                									    			   			
                																    wheel1 = (WheelView) findViewById(R.id.wheel1);
                																	wheel1.setVisibility(View.GONE);
                																	
                																	
                																	wheel2 = (WheelView) findViewById(R.id.wheel2);
                																	 ArrayWheelAdapter<String> w2nAdapter = new ArrayWheelAdapter<String>(this, Arr);
                																	 wheel2.setViewAdapter(w2nAdapter);
                												                	
                												                 // Same list-slot scheme and -0.05 threshold as the
                												                 // base level, offset by this unit's entry in Lmin.
                												                 idx= (int) valnew - GlobalVars.Lmin[GlobalVars.iMetrika];
                												                 if (valnew>-0.05) 
                												                	 idx++;  //если vall = 0,000, then -0 не проходит
                												                 wheel2.setCurrentItem(idx);
                												                 
                												                 wheel3 = (WheelView) findViewById(R.id.wheel3);
                												         		NumericWheelAdapter w3nAdapter = new NumericWheelAdapter(this, 00, 9,"%d");
                												         		wheel3.setViewAdapter(w3nAdapter);
                												                   // Tenths of the absolute fraction, rounded with
                												                   // +0.5, as in the base-level branch.
                												                   idx= (int) (Math.abs( valnew - (int) valnew) * 10 +0.5  );
                												                 wheel3.setCurrentItem(idx);
                												                 
                															    	wheel4 = (WheelView) findViewById(R.id.wheel4);
                															    	wheel4.setVisibility(View.GONE);	
                											    								
                													    break;
                											    
                									case GlobalVars.idx_V:
                											wheel1 = (WheelView) findViewById(R.id.wheel1);
                											wheel1.setVisibility(View.GONE);
                														
                											wheel2 = (WheelView) findViewById(R.id.wheel2);
                			         								// The whole-part wheel spans this unit's Lmin to
                			         								// Lmax entries.
                			         								NumericWheelAdapter w2n3Adapter = new NumericWheelAdapter(this, GlobalVars.Lmin[GlobalVars.iMetrika], GlobalVars.Lmax[GlobalVars.iMetrika],"%d");
                			         								wheel2.setViewAdapter(w2n3Adapter);
                			         		             	             	
                			            	 // A numeric wheel from Lmin, so the index is whole
                			            	 // part minus Lmin with no zero slot. This only holds
                			            	 // for values that are not negative, since getValue
                			            	 // adds the tenths straight on.
                			            	 idxds= (int) valnew - GlobalVars.Lmin[GlobalVars.iMetrika];
                			            	 wheel2.setCurrentItem(idxds) ;
                			            	
                			            	
                			            	wheel3 = (WheelView) findViewById(R.id.wheel3);
                			         		NumericWheelAdapter w3n3Adapter = new NumericWheelAdapter(this, 00, 9,"%d");
                			         		wheel3.setViewAdapter(w3n3Adapter);
                			         		
                			             	 // Tenths with only a +0.005 margin: 3.456 gives 4.56,
                			             	 // cast to 4.
                			             	 idxds= (int) ( 10* Math.abs(valnew -  (int) (valnew ))+0.005) ;
                			             	wheel3.setCurrentItem(idxds) ;
                			         
                			             
                			             	wheel4 = (WheelView) findViewById(R.id.wheel4);
                			         		NumericWheelAdapter w4n3Adapter = new NumericWheelAdapter(this, 00, 99,"%02d");
                			         		wheel4.setViewAdapter(w4n3Adapter);
                			                   // The last two digits come from the fraction of
                			                   // 10*value: 34.56 leaves 0.56, and 0.56*100 + 0.5 is
                			                   // cast to 56. getValue reads 56 as 0.056, so 3.456
                			                   // comes back as 3 + 0.4 + 0.056.
                			                   idx= (int) (Math.abs( 10 * valnew - (int) (10 * valnew)) * 100+0.5) ;
                			                 wheel4.setCurrentItem(idx);
                			             
                											
                											break;
                											
                									case GlobalVars.idx_mV:
                														
                															TextView t2n4= (TextView)findViewById(R.id.textView2);
                				                                 			t2n4.setVisibility(View.GONE);
                				                                 			
                				                                 	
                											
                															wheel1 = (WheelView) findViewById(R.id.wheel1);
                															wheel1.setVisibility(View.GONE);
                														
                															wheel2 = (WheelView) findViewById(R.id.wheel2);
                			         										// Hundreds wheel; its bounds are this unit's Lmin
                			         										// and Lmax divided by 100.
                			         										NumericWheelAdapter w2n4Adapter = new NumericWheelAdapter(this, GlobalVars.Lmin[GlobalVars.iMetrika]/100, GlobalVars.Lmax[GlobalVars.iMetrika]/100,"%02d");
                			         										wheel2.setViewAdapter(w2n4Adapter);
                			         		             	             	
                			            	 // The position is set to the hundreds count itself,
                			            	 // and getValue multiplies the position by 100: 1234
                			            	 // gives 12.
                			            	 idx= (int) (valnew/100.0);
                			            	 wheel2.setCurrentItem(idx) ;
                			            	
                			            	
                			            	wheel3 = (WheelView) findViewById(R.id.wheel3);
                			         		NumericWheelAdapter w3n4Adapter = new NumericWheelAdapter(this, 00, 99,"%02d");
                			         		wheel3.setViewAdapter(w3n4Adapter);
                			         		
                			             	 // The last two digits, rounded: 100*(12.34 - 12) +
                			             	 // 0.5 = 34.5, cast to 34.
                			             	 idx= (int) ( 100.0* (valnew/100.0 -  (int) (valnew /100.0))+0.5);
                			             	wheel3.setCurrentItem(idx) ;
                			         	
                	
                			             	wheel4 = (WheelView) findViewById(R.id.wheel4);
                			             	wheel4.setVisibility(View.GONE);	
                												
                				
                											break;
                											
                									default:
                												break;
                										}
            	                    break;   
                    
                default:

                    break;
        }
    }
	
	/**
	 * Handles the set and cancel buttons. finish runs after either one, and also for any other
	 * view, which then ends without a result set here.
	 */
	public void btn_Click(View view) {
	    switch (view.getId()) {
		    case R.id.button_set:
		    	Intent intent_set = new Intent();
		    	
		    	// Id goes back as the same decimal text the caller sent, so the caller can tell
		    	// which setting this value belongs to.
		    	intent_set.putExtra("Id", Integer.toString(Id));
		    	// Built from the current wheel positions by the getValue case that matches Id.
		    	intent_set.putExtra("value", getValue());
		    	// Activity finished ok, return the data
				setResult(RESULT_OK, intent_set);
				break;
				
		    case R.id.button_cancel:
		    	Intent intent_cancel = new Intent();
				// Activity finished cancel, return the data
				setResult(RESULT_CANCELED, intent_cancel);
				
				break;
		    default:
		    	break;
		    }
		    finish();
	}
	
	
	/**
	 * Rebuilds the value string from the wheel positions, each case undoing the split made by its
	 * onCreate branch. It needs onCreate to have run for the same Id, iMetrika and Info_Pos. An Id
	 * with no case, or an iMetrika or Info_Pos value with no case, gives an empty string.
	 */
	public String getValue() {
		String Str = "";
		switch (Id) {
		 
		 
        case R.id.button_Z:
        
        	// Position*10 plus Z_min gives the tens part, and wheel2 adds the units digit.
        	Str =  Integer.toString(wheel1.getCurrentItem() * 10 + GlobalVars.Z_min + wheel2.getCurrentItem());
        		break;
        		
        case R.id.button_delay:
        	
        	// Both positions are used directly as hours and minutes, since both adapters start at
        	// 0.
        	int val = wheel3.getCurrentItem();
        	// Pads minutes to two digits, the "8ч 00м" shape that the device's replies have too.
        	if (val<10) Str = 	Integer.toString(wheel1.getCurrentItem()) + "ч 0" + Integer.toString(val) + "м"; 
        	else Str = 	Integer.toString(wheel1.getCurrentItem()) + "ч " + Integer.toString(val) + "м";
        	
        		break;
        		
        case R.id.button_bat1:
        	
        	// Adds back the adapter start of 10: position 15 gives "25".
        	Str =   Integer.toString(wheel1.getCurrentItem()+10);
        		break;
        		
        case R.id.button_bat2:
        	
        	Str =   Integer.toString(wheel1.getCurrentItem()+2);
        	
        		break;
        		
        case R.id.button_Level_base:
        	
        	// The entry text carries the whole part and its sign. A '-' makes the tenths go
        	// further below zero, so "-3" with tenths 4 gives -3.4, and "3" gives 3.4.
        	String s_idx = Arr[wheel2.getCurrentItem() ];
        	
        	if (s_idx.contains("-"))
        		Str =  GlobalVars.format0.format((float) (Integer.parseInt(s_idx)-  wheel3.getCurrentItem()/10.0)) ;
        		else	Str =  GlobalVars.format0.format((float) (Integer.parseInt(s_idx)+  wheel3.getCurrentItem()/10.0)) ;
        		break;
        	
        
      
        case R.id.btn_LevReal1:
        case R.id.btn_LevReal2:
        	 // Same sign rule, with hundredths added: "-2", 3 and 7 give -2.37.
        	 s_idx = Arr[wheel2.getCurrentItem() ];
        	
        	if (s_idx.contains("-"))
        		Str =  GlobalVars.format00.format((float) (Integer.parseInt(s_idx)-  wheel3.getCurrentItem()/10.0 - wheel4.getCurrentItem()/100.0)) ;
        		else	Str =  GlobalVars.format00.format((float) (Integer.parseInt(s_idx)+  wheel3.getCurrentItem()/10.0+wheel4.getCurrentItem()/100.0)) ;
        		break;
        		
        case R.id.btn_Freq1:
        case R.id.btn_Freq2:	
        case R.id.button_Freq:   	   	
        	
        	 // Sums hundreds, units, hundredths and thousandths: positions 1, 23, 45 and 6 give
        	 // 123.456.
        	 float f =  (float) (wheel1.getCurrentItem()  *100 +    wheel2.getCurrentItem() +   wheel3.getCurrentItem()/100.0  +  wheel4.getCurrentItem()/1000.0) ;
        	 Str = GlobalVars.format000.format(f);
        		break;
        		
        case R.id.btn_Lev1:
        case R.id.btn_Lev2:
        	int Lmin;
        	Lmin = GlobalVars.Lmin_Lev1;
        	if (this.Id==R.id.btn_Lev2) {
        		Lmin = GlobalVars.Lmin_Lev2;
        	}
        	
        	 // Position plus Lmin is the whole part, and below zero the tenths are subtracted:
        	 // position 13 with Lmin -30 gives -17, and tenths 3 make -17.3.
        	 int idxx = wheel2.getCurrentItem()  + Lmin;
        	 
        	 if (idxx<0)  
        	 Str = GlobalVars.format0.format((float)( idxx -    wheel3.getCurrentItem()/10.0 )) ;
        	 else 	 Str = GlobalVars.format0.format((float)( idxx +    wheel3.getCurrentItem()/10.0 )) ;
        		break;
        		
        case R.id.button_Level:
        	
        	switch (GlobalVars.iMetrika)
									{
								
											case GlobalVars.idx_dBm: case GlobalVars.idx_dB: case GlobalVars.idx_dBm0: 
													 // Reads Arr as it was bound in onCreate's case for
													 // the same unit.
													 s_idx = Arr[wheel2.getCurrentItem() ];
													
													if (s_idx.contains("-"))
														Str =  GlobalVars.format0.format((float) (Integer.parseInt(s_idx)-  wheel3.getCurrentItem()/10.0)) ;
														else	Str =  GlobalVars.format0.format((float) (Integer.parseInt(s_idx)+  wheel3.getCurrentItem()/10.0)) ;
													break;
													
											case GlobalVars.idx_V:
													// Uses the same split as onCreate for idx_V: whole
													// part from Lmin, then tenths, then the rest
													// read as thousandths.
													Str = GlobalVars.format000.format((float) (   GlobalVars.Lmin[GlobalVars.iMetrika] + wheel2.getCurrentItem() +  wheel3.getCurrentItem()/10.0  +  wheel4.getCurrentItem()/1000.0) );
												
													break;
													
											case GlobalVars.idx_mV:
													
													// Hundreds position times 100 plus the two-digit
													// remainder: 12 and 34 give "1234".
													Str = Integer.toString(wheel2.getCurrentItem() *100 + wheel3.getCurrentItem());
													break;
													
											default:
														break;
										}
        		break;
        
        case R.id.button_metrika:
        	// Returns the chosen unit's position, not its label.
        	Str =  Integer.toString(wheel1.getCurrentItem());
        		break;

        
        case R.id.listView_Info:
        	
        	switch (GlobalVars.Info_Pos)
			{
        					case 0:
        							
        							 // f, the float declared in the frequency case, is reused
        							 // here: 12 and 34 give 1234 before format_i0000 formats it.
        							 f = wheel1.getCurrentItem()*100 +  wheel2.getCurrentItem();
        							Str = GlobalVars.format_i0000.format(f);
        							
        								break;
        								
        					case 1:
        								// Each position 0 to 15 becomes one uppercase hex digit,
        								// top nibble first, so positions 1, 10, 2, 11, 3, 12 give
        								// "1A2B3C".
        								Str =  Integer.toHexString(wheel1.getCurrentItem()).toUpperCase() +
        										Integer.toHexString(wheel2.getCurrentItem()).toUpperCase() +
        										Integer.toHexString(wheel3.getCurrentItem()).toUpperCase() +
        										Integer.toHexString(wheel4.getCurrentItem()).toUpperCase() + 
        										Integer.toHexString(wheel5.getCurrentItem()).toUpperCase() + 
        										Integer.toHexString(wheel6.getCurrentItem()).toUpperCase(); 
        									
											break;
											
											
							case 2:
									// Same for three digits: positions 3, 15 and 7 give "3F7".
									Str =  Integer.toHexString(wheel1.getCurrentItem()).toUpperCase() +
											Integer.toHexString(wheel2.getCurrentItem()).toUpperCase()+
											Integer.toHexString(wheel3.getCurrentItem()).toUpperCase();
										
	
							
									break;
									
									
							case 3:
									// Adds the adapter start of 1 back: positions 1 and 45 give
									// 2.45.
									Str =  GlobalVars.format00.format((float)(  wheel2.getCurrentItem()+1  +  wheel3.getCurrentItem()/100.0)) ;
											
									break;
								default:
											break;
						}
        		break;
        
        case R.id.button_state:
        // The state index as decimal text, like the metrika case.
        Str =  Integer.toString(wheel1.getCurrentItem());
        	break;
     
        default:

            break;
        }
		
		
       return Str;
	}
	

}
