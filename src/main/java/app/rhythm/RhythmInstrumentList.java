package app.rhythm;

import android.content.Context;
import android.util.Log;
import android.view.View;

import listeners.RowIconActionListener;
import app.rhythm.ui.RhythmIconControlView;
import app.rhythm.ui.RowEventListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * RhythmInstrument list is the actual list of instruments for the 
 * currently selected rhythm. 
 * 
 * TODO: REIMPLEMENT IN A MORE EFFICIENT LIST
 */
public class RhythmInstrumentList  implements Comparator<RhythmInstrumentList.RhythmEntry> {
    
    private static final String TAG = RhythmInstrumentList.class.getSimpleName();
	/**
	 * loadInstruments loads these instrument ids in this order.
	 */
	public static final int defaultIds[] = {6, 7, 5};
	
	private final List<RhythmEntry> entries; 
	
	private RowEventListener listener;
	
	/**
	 * An entry pairs an instrument with its channel and row view. sortKey starts as order and
	 * decides the entry's place in the list.
	 */
	public static class RhythmEntry {
		public Instrument instrument;
		public int order;
		public int instrumentId;
		
		public int sortKey;
		
		public RhythmInstrumentChannel channel; 
		public RhythmIconControlView listener; 
		
		/**
		 * Creates a new RhythmEntry. If no channel is specified, 
		 * the default constructor is used. 
		 * @param order
		 * @param instrument
		 * @param listener
		 */
		public RhythmEntry(int order, Instrument instrument, RhythmIconControlView listener) {
			this.order = order; 
			this.sortKey = order; 
			// The instrument id is narrowed to int, and the channel receives the narrowed value.
			this.instrumentId = (int) instrument.getId();
			this.instrument = instrument;
			this.channel = new RhythmInstrumentChannel();
			this.channel.setInstrumentId(instrumentId);
			this.listener = listener; 
		}
		
		/**
		 * Creates a new RhythmEntry. 
		 * @param order
		 * @param instrument
		 * @param listener
		 * @param rhythmChannel
		 */
		public RhythmEntry(int order, Instrument instrument, RhythmIconControlView listener, RhythmInstrumentChannel rhythmChannel) {
			this.order = order; 
			this.sortKey = order; 
			this.instrumentId = (int) instrument.getId();
			this.instrument = instrument;
			// The given channel is changed in place: its instrument id is overwritten with this
			// instrument's id.
			rhythmChannel.setInstrumentId(instrumentId);
			this.channel = rhythmChannel;
			this.listener = listener; 
		}

		public float getVolume() {
			return this.channel.getVolume();
		}
		
		/**
		 * Is this voice in mute state? 
		 * @return
		 */
		public boolean isMute() {
			return this.channel.isMute();
		}

		public boolean isSolo() {
			return this.channel.isSolo();
		} 
		
		@Override
		public String toString() {
			return "i:" + sortKey + " ins:" + instrument.toString() + " ric:"+channel.toString();
		}
		
	}
	
	public RhythmInstrumentList() {
		this.entries = new ArrayList<RhythmInstrumentList.RhythmEntry>();
	}

	/*
	 * MODEL FUNCTIONS
	 */
	
	/**
	 * Create a grid marking, for each instrument of the rhythm, the positions it plays.
	 * 
	 * @param rhythm to build
	 * @return 
	 */
	public static int[][] buildGrid(Rhythm rhythm) {
		int numInstruments = rhythm.getInstruments().size();
		int size = rhythm.getSize();
		
		int[][] drums = new int[numInstruments][size];
		
		for (RhythmInstrument instrument : rhythm.getNotes()) {
			int insIndex = indexOfInstrument(instrument, rhythm.getInstruments());
			
			int position = instrument.getPosition();
			if (position < rhythm.getSize()) {
				drums[insIndex][position] = 1;
			}
		}
		
		return drums;
	}

	/**
	 * Ids that fail to load are logged and skipped, so the result can be shorter than defaultIds.
	 */
	public static List<Instrument> loadInstruments(Context context) throws Exception  {
		List<Instrument> insts = new ArrayList<Instrument>();
		
		Instrument in; 
		
		for (int insId : defaultIds) {
			in = new Instrument();
			in.setId(insId);
			if (in.loadById(context)) {
				insts.add(in);
			} else {
                Log.e(TAG, "Error cargando instrumento de id" + insId);
			}
		}
		
		return insts;
	}
	
	/**
	 * Indicate the index of a rhythm instrument in the instruments array.
	 * @param rhy
	 * @return int of the index or -1 in case of error. 
	 */
	public static int indexOfInstrument(RhythmInstrument rhy, List<Instrument> instruments) {
		int i = 0; 
		for (Instrument ins : instruments) {
			if (ins.getId() == rhy.getInstrumentId()) {
				return i;
			}
			i++;
		}
		
		return -1;
	}
	
	/*
	 * END MODEL FUNCTIONS
	 */
	
	/**
	 * Adds an instrument to the instrument list. 
	 * @param instrument the instrument
	 * @param listener the associated row event listener
	 * @return the index in which the instrument was added.
	 */
	public int add(Instrument instrument, RhythmIconControlView listener) {
		// Without a channel, the entry gets a new default channel.
		return addInstrument(instrument, listener, null);
	}
	
	/**
	 * Adds an instrument to the instrument list. 
	 * @param instrument the instrument
	 * @param listener the associated row event listener
	 * @param rhythmInstrumentChannel 
	 * @return the index in which the instrument was added.
	 */
	public int addInstrument(final Instrument instrument, 
							  final RhythmIconControlView listener, 
							  RhythmInstrumentChannel rhythmInstrumentChannel) {
		Log.d(TAG, "adding Instrument "+instrument.getIdentifier()+" order:"+instrument.getOrder());
		
		RhythmEntry re;
		if (rhythmInstrumentChannel != null) {
			re = new RhythmEntry(instrument.getOrder(), instrument, listener, rhythmInstrumentChannel);
		} else {
			re = new RhythmEntry(instrument.getOrder(), instrument, listener);
		}
		
		// TODO: simplify this procedure
		int i = 0; 
		int maxVal = 0; 
		for (RhythmEntry rhEn : entries) {
			if (rhEn.sortKey > re.sortKey && re.sortKey >= maxVal) { 
				break;
			}
			maxVal = rhEn.sortKey;
			
			i++; 
		}
		
		entries.add(i, re);
		
		// The row callbacks read this list's listener when they fire, so a listener set after add
		// still receives them.
		listener.setRowIconClickListener(new RowIconActionListener() {
			@Override
			public void onSoloChanged(boolean isChecked) {
				if (RhythmInstrumentList.this.listener != null) {
					RhythmInstrumentList.this.listener.onRowSoloChanged(listener, re, isChecked);
				}
			}
			
			@Override
			public void onMuteChanged(boolean isChecked) {
				if (RhythmInstrumentList.this.listener != null) {
					RhythmInstrumentList.this.listener.onRowMuteChanged(listener, re, isChecked);
				}
			}
			
			@Override
			public void onEditClick(View moreButton) {
				if (RhythmInstrumentList.this.listener != null) {
					RhythmInstrumentList.this.listener.onRowSettingsRequested(listener, re);
				}
			}
			
			@Override
			public void onIconClick(View deleteButton) {
				if (RhythmInstrumentList.this.listener != null) {
					RhythmInstrumentList.this.listener.onRowPreview(listener, re, deleteButton);
				}
			}
		}); 
		
		// This is the index where the entry was inserted, which the caller can use to place its
		// row.
		return i;
	}
	
	@Override
	public int compare(RhythmEntry lhs, RhythmEntry rhs) {
		return lhs.sortKey - rhs.sortKey;
	}
	
	/**
	 * Find the instrument of a rhythm instrument.
	 * @param instr
	 * @return
	 */
	public Instrument findInstrument(RhythmInstrument instr) {
		for (RhythmEntry re :  entries) {
			if (re.instrument.getId() == instr.getInstrumentId()) {
				return re.instrument;
			}
		}
		return null;
	}
	
	/**
	 * GEt all instruments in this list. 
	 * @return
	 */
	public List<Instrument> getInstruments() {
		List<Instrument> allInstruments = new ArrayList<Instrument>();
		for (RhythmEntry entry : entries) {
			allInstruments.add(entry.instrument);
		}
		return allInstruments;
	}
	
	/**
	 * @return the entries
	 */
	public List<RhythmEntry> getEntries() {
		// This is the live list, so changes to it change this object.
		return entries;
	}
	
	public List<RhythmInstrumentChannel> getChannels() {
		List<RhythmInstrumentChannel> allChannels = new ArrayList<RhythmInstrumentChannel>();
		for ( RhythmEntry entry : entries) {
			allChannels.add( entry.channel );
		}
		return allChannels; 
	}
	
	/**
	 * The index is counted in this list's entry order, and is -1 when no entry matches.
	 */
	public int indexOfInstrumentId(RhythmInstrument inst) {
		int i = 0; 
		for (RhythmEntry en : entries) {
			if (en.instrument.getId() == inst.getInstrumentId()) {
				return i;
			}
			i++; 
		}
		
		return -1;
	}
	
	public Boolean hasSolo() {
		// true if list has any RhythmEntry with iSolo
		for (RhythmEntry en : entries) {
			if (en.isSolo())  { return true; } 
		}
		
		return false; 
	}
	
	/**
	 * Removes an instrument from the list and return its index. 
	 * @param entry RhythmEntry to be removed.
	 * @return integer indicating the index of the removed entry. 
	 */
	public int remove(RhythmEntry entry) {
		int index = entries.indexOf(entry);
		entries.remove(entry);
		return index;
	}
	
	/**
	 * Correct mute states of all instruments. this is done in one place because 
	 * the result of one mute button might affect every instrument state. 
	 * Is not possible to simply do and AND operation or something of the sort.
	 */
	public void updateMuting() {
		boolean hasSolo = hasSolo();
		
		for (RhythmEntry entry : entries) {
			entry.channel.setMutedBySolo(false);
			if (! entry.isSolo() && hasSolo ) {
				entry.channel.setMutedBySolo(true);
			}
		}
	}
	
	public void setListener(RowEventListener listener) {
		this.listener = listener;
	}
	
	@Override
	public String toString() {
		String text = "";
		for (RhythmEntry entry : entries) {
			text += entry.toString() + ", \n";
		}
		return text; 
	}
	
}
