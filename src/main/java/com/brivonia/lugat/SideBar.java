/*
 * Draws a vertical strip of index characters beside a ListView and scrolls the list to the section
 * under the user's finger. init takes the current alphabet from Language and puts '0', '-' and '9'
 * in front of it. If the rows would be taller than the screen, compactAlphabet trims them. onDraw
 * paints one character per 40-pixel row, and onTouchEvent maps a touch's y coordinate back to the
 * same row. setListView must be called before the first touch, because the touch handler reads the
 * list's adapter as a SectionIndexer.
 */
package com.brivonia.lugat;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.brivonia.lugat.lang.Language;

public class SideBar extends View {
    private static final String AUTHORITY = "com.brivonia.lugat";
    private static final Uri TERMS_URI =
            Uri.parse("content://" + AUTHORITY + "/terms");
    private static final Uri DEFINITIONS_URI =
            Uri.parse("content://" + AUTHORITY + "/definitions");
    private static final Uri LANGUAGES_URI =
            Uri.parse("content://" + AUTHORITY + "/languages");
    private static final Uri RESOURCES_URI =
            Uri.parse("content://" + AUTHORITY + "/resources");
    private ListView list;
    private int language_id;
    
    /**
     * Full screen height in pixels, not the view's own height; it is kept so setIndexerAlphabet
     * trims to the same limit init used.
     */
    private int height;
    
    private char[] indexChars;
    /**
     * Row height in pixels. init sets it to 40, which is also the value compactAlphabet assumes
     * and the text size onDraw uses, so drawn rows, touched rows and the trimmed count line up.
     */
    private int m_nItemHeight = 20;
    private SectionIndexer sectionIndexer = null;
    
    private ContentResolver contentResolver;
    
    public SideBar(Context context) {
        super(context);
        init(context);
    }
    
    public SideBar(Context context, AttributeSet attrs){
        super(context, attrs);
        contentResolver = context.getContentResolver();
        init(context);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context){
    	Log.i("Lugat", "Request to terms from SideBar method init()");
    	indexChars = Language.getInstance().getCurrentAlphabet();
    	DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics); 
        
        height = displaymetrics.heightPixels;
        indexChars = addNumbers(indexChars);
        // Trimming runs after the digits are added, so the three digit entries count toward the
        // rows that must fit on screen.
        indexChars = compactAlphabet(indexChars, height);
        Log.i("Lugat", "List characters size: " + indexChars.length);
    	
        setBackgroundColor(0x44ffffff);
        
        Log.i("Lugat", "m_nItemHeight before: " + m_nItemHeight + " screen height: " + height);
        // This must stay equal to item_height in compactAlphabet, or touches would land on a
        // different character from the one drawn there.
        m_nItemHeight = 40;
        Log.i("Lugat", "m_nItemHeight after: " + m_nItemHeight + " screen height: " + height);
    }
    
    public void setListView(ListView _list){
        list = _list;
        // The adapter must implement SectionIndexer or this cast throws ClassCastException; a list
        // with no adapter yet leaves the indexer null.
        sectionIndexer = (SectionIndexer)_list.getAdapter();
        
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        super.onTouchEvent(event);
        
        int i = (int)event.getY();
        // Finds the row under the finger: at 40 pixels per row, a touch at y = 130 gives 130 / 40
        // = 3, the fourth character. Touches above or below the strip are clamped to the first or
        // last row, so a drag past either end keeps selecting that end.
        int idx = i / m_nItemHeight;
        
        if (idx >= indexChars.length) {
			idx = indexChars.length - 1;
		} else if (idx < 0) {
			idx = 0;
		}
        
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            
            // A null indexer, as when the list had no adapter at setListView time, is fetched
            // again here; list itself must already be set.
            if (sectionIndexer == null){
                sectionIndexer = (SectionIndexer)list.getAdapter();
            }
            
            
            // The character is widened to its int code and passed as the section value. A result
            // of -1 leaves the list where it is but still consumes the event.
            int position = sectionIndexer.getPositionForSection(indexChars[idx]);
            if (position == -1){
                return true;
            }
            
            list.setSelection(position);
        }
        
        // Returning true for every action keeps the view receiving the move events that follow a
        // down event.
        return true;
    }
    
    @Override
    protected void onDraw(Canvas canvas){
        Paint paint = new Paint();
        paint.setColor(0xffa6a9aa);
        paint.setTextSize(40);
        paint.setTextAlign(Paint.Align.CENTER);
        
        float widthCenter = getMeasuredWidth() / 2;
        for(int i = 0; i < indexChars.length; i++){
            // Baselines sit at the bottom of each row, (i + 1) * 40, so the first character fills
            // 0 to 40 instead of being cut off above the top edge.
            canvas.drawText(String.valueOf(indexChars[i]), widthCenter, m_nItemHeight + (i * m_nItemHeight), paint);
        }
        super.onDraw(canvas);
    }
    
    public void setIndexerAlphabet(char[] alphabet){
    	// Applies the same digit prefix and height trim as init. Nothing here calls invalidate, so
    	// the new characters appear at the next redraw.
    	indexChars = compactAlphabet(addNumbers(alphabet), height);
    }
    
    public void setLanguageId(int lang_id){
    	language_id = lang_id;
    }
    
    public int getLanguageId(){
    	return language_id;
    }
    
    // Prepends the "0-9" entry to the alphabet
    private char[] addNumbers(char[] alphabet){
    	// The digits become three separate entries, and each is drawn and touched as its own row.
    	char[] arr = new char[alphabet.length + 3];
    	arr[0] = '0';
    	arr[1] = '-';
    	arr[2] = '9';
    	
    	for(int i = 0; i < alphabet.length; i++)
    		arr[i + 3] = alphabet[i];
    	
    	return arr;
    }
    
    private char[] removeItem(char[] items, int remove_index){
    	char[] arr = new char[items.length - 1];
    	int j = 0;
    	
    	for(int i = 0; i < (items.length - 1); i++){
    		if(i == remove_index)
    			continue;
    		arr[j] = items[i];
    		j++;
    	}
    	return arr;
    
    }
    
    // Keeps only as many letters as fit the visible height, taken alternately
    // from the start and the end of the alphabet
    public static char[] compactAlphabet(char[] alphabet, int visible_height){
    	// Fixed at 40 to match m_nItemHeight; the visible height is compared against this many
    	// pixels per character.
    	int item_height = 40;
    	int alphabet_height = (alphabet.length * item_height);
    	
    	char[] top_part, bottom_part;
    	int i = 0, m = 0, n = 0;
    	
    	if(visible_height < alphabet_height){
    		int visible_items = visible_height / item_height;
    		// With room for fewer than two rows, only the first and last characters are kept, even
    		// though both may not fit.
    		if(visible_items < 2){
    			char[] minimal = new char[2];
    			minimal[0] = alphabet[0];
    			minimal[1] = alphabet[alphabet.length - 1];
    			return minimal;
    		}
    		top_part = new char[alphabet.length];
    		bottom_part = new char[alphabet.length];
    		
    		// Even steps take the next character from the front and odd steps take the next from
    		// the back. For 10 characters and a height of 200, visible_items is 5, the top gets a0
    		// a1 a2 and the bottom gets a9 a8, giving a0 a1 a2 a8 a9.
    		for(i=0; i<visible_items; i++){
    			if( (i % 2) == 0 ) {
    				top_part[m] =  alphabet[m];
    			} else {
    				bottom_part[m] =  alphabet[alphabet.length - 1 - m];
    				++m;
    			}
    		}
    		
    		char[] new_alphabet = new char[visible_items];
    		int top_real_length = 0;
    		for(i = 0; i < top_part.length; i++) {
    			// A zero char marks an unused slot, so a '\0' in the alphabet itself is dropped.
    			// Top entries are filled from index 0 without gaps, so i also serves as the output
    			// position.
    			if( top_part[i] != 0 ) {
    				new_alphabet[i] = top_part[i];
    				top_real_length++;
    			}
    		}
    			
    		// Bottom entries are read backwards so the tail comes out in alphabet order after the
    		// head.
    		for(i = bottom_part.length - 1; i >= 0; i--){
    			if( bottom_part[i] != 0 ) {
    				new_alphabet[top_real_length + n] = bottom_part[i];
    				n++;
    			}
    		}
    		
    		return new_alphabet;
    	}
    	
    	// When everything fits, the same array is returned, not a copy.
    	return alphabet;
    }
}
