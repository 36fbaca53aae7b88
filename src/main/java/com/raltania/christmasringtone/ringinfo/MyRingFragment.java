/*
 * Shows the bundled ringtones in a list where each row can play or pause its clip in a loop.
 * Tapping a row stops playback and opens MyRingInfo with that ringtone. onCreate builds the
 * ringtones list by creating a MediaPlayer for each raw resource to read its duration, and
 * onCreateView binds RingAdapter to the list. One shared player field and the ringtones' selected
 * flags carry playback state across the adapter, the listeners, onStop and onDestroy.
 */
package com.raltania.christmasringtone.ringinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltania.christmasringtone.R;
import com.raltania.christmasringtone.model.Ringtone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class MyRingFragment extends Fragment {

	/**
	 * Reads rows straight from the outer ringtones list, so the row count follows whatever
	 * onCreate added.
	 */
	class RingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ringtones.size();
		}

		/**
		 * Code here looks up ringtones by position directly rather than through getItem or
		 * getItemId.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			final RingViewHolder viewHolder;
			// A row is inflated only when no recycled view is offered; the holder saved in its tag
			// spares the findViewById calls when the view is reused.
			if (view == null) {
				viewHolder = new RingViewHolder();
				LayoutInflater mInflater = LayoutInflater
						.from(getActivity());
				view = mInflater.inflate(R.layout.ring_tab1_list_item, null);

				viewHolder.nameView = (TextView) view
						.findViewById(R.id.myring_list_name);

				viewHolder.timeView = (TextView) view
						.findViewById(R.id.myring_list_time);

				viewHolder.iconView = (ImageView) view
						.findViewById(R.id.myring_list_icon);

				viewHolder.playView = (ImageView) view
						.findViewById(R.id.myring_list_play);

				view.setTag(viewHolder);
			} else {
				viewHolder = (RingViewHolder) view.getTag();
			}

			// selectedRingtone is a shared field reused here as scratch, so after a layout pass it
			// holds whichever row was bound last.
			selectedRingtone = ringtones.get(position);
			// Title without the ".mp3" extension
			viewHolder.nameView.setText(selectedRingtone.getTitle()
					.substring(0, selectedRingtone.getTitle().length() - 4));
			viewHolder.nameView.setLinkTextColor(Color.WHITE);

			viewHolder.timeView.setText(selectedRingtone.getDuration());
			// backgroundImages has 28 entries, one for each possible ringtone; the entries cycle
			// through b1 to b6, so position 7 gets b2.
			viewHolder.iconView.setBackgroundResource(backgroundImages[position]);

			// A selected ringtone is the one currently playing, so its button shows pause.
			if (selectedRingtone.isSelected()) {
				viewHolder.playView.setImageResource(R.mipmap.gopause);
			} else {
				viewHolder.playView.setImageResource(R.mipmap.goplay);
			}

			viewHolder.playView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Reads the ringtone again at click time, because later getView calls may have
					// overwritten the field.
					selectedRingtone = ringtones.get(position);
					if (selectedRingtone != null) {
						// Tapping the playing row stops and frees the player; tapping another row
						// first frees any previous player so only one clip plays, then loops the
						// new one.
						if (selectedRingtone.isSelected()) {
							player.stop();
							player.release();
							player = null;
							ringtones.get(position).setSelected(false);
							System.out.println("1"+selectedRingtone.isSelected());
						} else {
							if (player != null) {
								player.stop();
								player.release();
								player = null;
							}
							player = MediaPlayer.create(getActivity(),
									selectedRingtone.getIndex());
							player.setLooping(true);
							player.start();
							ringtones.get(position).setSelected(true);
						}
					} 
					// The final selection comes from the player, not from the branch above: every
					// flag is cleared and the clicked row is marked only if the player is now
					// playing. After a stop no row is selected; after a start exactly that row is.
					for(int i=0;i<ringtones.size();i++){
						ringtones.get(i).setSelected(false);
					}
					if(player!=null&&player.isPlaying())
						ringtones.get(position).setSelected(true);
					// Redraws all rows so the play and pause icons follow the new flags.
					adapter.notifyDataSetChanged();
				}
			});

			return view;
		}

	}

	Context context;
	Ringtone selectedRingtone;
	List<Ringtone> ringtones = new ArrayList<Ringtone>();
	MediaPlayer player;
	ListView listView;
	boolean isPendingStart;
	/**
	 * Formats millisecond durations as minutes and seconds, so 95000 ms becomes 01:35; minutes
	 * wrap at an hour, so 3700000 ms shows 01:40.
	 */
	DateFormat timeFormat;
	Intent intent;
	/**
	 * Bundle key under which onItemClick stores the serialized Ringtone for MyRingInfo.
	 */
	public static String RING_EXTRA_KEY = "MyRing";
	
	int[] backgroundImages = { R.mipmap.b1, R.mipmap.b2, R.mipmap.b3,
			R.mipmap.b4, R.mipmap.b5,R.mipmap.b6,
			R.mipmap.b1, R.mipmap.b2, R.mipmap.b3,
			R.mipmap.b4, R.mipmap.b5,R.mipmap.b6,
			R.mipmap.b1, R.mipmap.b2, R.mipmap.b3,
			R.mipmap.b4, R.mipmap.b5,R.mipmap.b6,
			R.mipmap.b1, R.mipmap.b2, R.mipmap.b3,
			R.mipmap.b4, R.mipmap.b5,R.mipmap.b6,
			R.mipmap.b1, R.mipmap.b2, R.mipmap.b3,
			R.mipmap.b4};
	
	/**
	 * Cycles through twelve file names, so index i gets bg(i mod 12 + 1); each name is passed into
	 * its Ringtone.
	 */
	String[] backgroundFiles = { "bg1.webp", "bg2.png", "bg3.webp",
			"bg4.webp", "bg5.webp","bg6.webp",
			"bg7.png", "bg8.webp", "bg9.webp",
			"bg10.png", "bg11.webp","bg12.png",
			"bg1.webp", "bg2.png", "bg3.webp",
			"bg4.webp", "bg5.webp","bg6.webp",
			"bg7.png", "bg8.webp", "bg9.webp",
			"bg10.png", "bg11.webp","bg12.png",
			"bg1.webp", "bg2.png", "bg3.webp",
			"bg4.webp"};
	
	/**
	 * Drives the loop in onCreate, where entry i is paired with ringtoneNames[i] and
	 * backgroundFiles[i], so only the first 28 of the 38 names are used.
	 */
	int[] ringRawIds = { R.raw.a1, R.raw.a2, R.raw.a3, R.raw.a4, R.raw.a5,
			R.raw.a6, R.raw.a7, R.raw.a8, R.raw.a9, R.raw.a10,R.raw.a11,
			R.raw.a12, R.raw.a13, R.raw.a14, R.raw.a15, R.raw.a16,R.raw.a17,
			R.raw.a18, R.raw.a19, R.raw.a20, R.raw.a21, R.raw.a22,R.raw.a23,
			R.raw.a24, R.raw.a25, R.raw.a26, R.raw.a27, R.raw.a28 };
	boolean enabled = true;
	RingAdapter adapter;

	
	String[] ringtoneNames = {"Piano Xmas.mp3","Pure Christmas.mp3","Bird Jingle Bells.mp3",
			"Cat Jingle Bells.mp3","Cat N Dog.mp3","Cat Ode To Joy.mp3",
			"Cats Silent Night.mp3", "Christmas Bells.mp3","Christmas Crystal SMS.mp3",
			"Christmas SMS.mp3","Christmas Tecno.mp3","Christmas Tone.mp3",
			"Classical Xmas.mp3","Crystal Bell SMS.mp3","Crystal Bell.mp3",
			"Crystal Classical.mp3","Dog Jingle Bells.mp3","Funny New Year.mp3",
			"Funny SMS Xmas.mp3","Jingle Bells.mp3","Merry Xmas.mp3",
			"New Year.mp3","Ode To Joy.mp3","Perfect Tone.mp3",
			"Rock Xmas.mp3","Santa Ringtone.mp3","SMS Christmas.mp3",
			"Snow Falling.mp3","Super Canon Crystal.mp3","Sweet Xmas.mp3",
			"Traditional Christmas.mp3","Winter Alarm.mp3","Winter Christmas.mp3",
			"Xmas Cats.mp3","Xmas Crystal SMS.mp3","Xmas Dogs.mp3",
			"Xmas Love.mp3","Xmas Rock.mp3"
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.ring_tab1, null);
		listView = (ListView) v.findViewById(R.id.myring_list);
		adapter = new RingAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Playback stops before leaving the list, and every flag is cleared so all rows
				// show the play icon again.
				if(player!=null){
					player.stop();
					player.release();
					player = null;
				}
				for(int i=0;i<ringtones.size();i++){
					ringtones.get(i).setSelected(false);
				}
				
				selectedRingtone = ringtones.get(position);
				adapter.notifyDataSetChanged();
				// Kept in a field so that launchRingInfo can send the same intent again.
				intent = new Intent();
				intent.setClass(getActivity(), MyRingInfo.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(RING_EXTRA_KEY, selectedRingtone);

				intent.putExtras(bundle);
				// Starts the activity through the context saved in onAttach.
				context.startActivity(intent);
			}
		});
		
		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for starting MyRingInfo from the row listener and launchRingInfo.
		this.context = context;
	}

	public MyRingFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timeFormat = new SimpleDateFormat("mm:ss");
		// GMT keeps the local zone offset from shifting the minutes of a duration.
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		// Builds the ringtone list, reading each clip's duration
		for (int i = 0; i < ringRawIds.length; ++i) {
			// Releases the previous iteration's player before creating the next, so at most one
			// exists; the last one created stays in player after the loop.
			if (player != null) {
				player.release();
				player = null;
			}
			player = MediaPlayer.create(getActivity(),ringRawIds[i]);
			// MediaPlayer.create returns null when it cannot prepare the resource; such clips are
			// skipped, which shifts later list positions against the array indexes.
			if (player != null) {
				
				selectedRingtone = new Ringtone(ringtoneNames[i],ringRawIds[i],
						timeFormat.format(player.getDuration()),backgroundFiles[i]);
				ringtones.add(selectedRingtone);

			}
		}
	}

	/**
	 * Sends again the intent built by the last row tap and clears the pending flag; it needs a
	 * prior tap, since intent is only set there.
	 */
	public void launchRingInfo() {
		isPendingStart = false;

		context.startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
	
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen resets every row to play; the player is released here only if it is
		// playing, and onDestroy releases any player left.
		for(int i=0;i<ringtones.size();i++){
			ringtones.get(i).setSelected(false);
		}
		if(player!=null&&player.isPlaying()){
			player.stop();
			player.release();
			player = null;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees whichever player remains, including the one kept from the duration scan in
		// onCreate if nothing replaced or released it.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * Holds a row's four child views; getView stores it as the row view's tag.
	 */
	class RingViewHolder {
		TextView nameView;
		TextView timeView;
		ImageView iconView;
		ImageView playView;
	}
}
