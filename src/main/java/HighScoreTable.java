/*
 * Keeps a hall of fame as a kinds × places grid of names and scores in two parallel arrays,
 * mirrored in record 1 of a record store. The constructor either fills the grid with defaults and
 * adds it as the store's first record, or reads that record back. addEntry changes only memory, so
 * save must follow to write the grid over record 1. rank finds where a score would go, qualifies
 * and addEntry both use it, and beats decides the order from higherFirst.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Hall of fame: for each kind a fixed number of places, best first, kept as record 1 of a record
 * store (per place a UTF name and an int score).
 */
public class HighScoreTable
{
	private String storeName;
	private boolean higherFirst;
	private String[][] names;
	private int[][] scores;

	public HighScoreTable(String storeName, String defaultName, int defaultScore, int kinds, int places, boolean higherFirst) throws Exception
	{
		this.storeName = storeName;
		this.higherFirst = higherFirst;
		names = new String[kinds][places];
		scores = new int[kinds][places];

		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try
		{
			if (store.getNumRecords() == 0)
			{
				// A new store starts with the defaults.
				for (int kind = 0; kind < kinds; kind++)
				{
					for (int i = 0; i < places; i++)
					{
						names[kind][i] = defaultName;
						scores[kind][i] = defaultScore;
					}
				}
				byte[] data = toBytes();
				// On an empty store this becomes record 1, the id that getRecord and setRecord use
				// later.
				store.addRecord(data, 0, data.length);
			}
			else
			{
				// Reads entries in the order toBytes writes them, kind by kind and then place by
				// place; a record with fewer than kinds × places entries makes readUTF or readInt
				// throw EOFException, and the finally still closes the store.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int kind = 0; kind < kinds; kind++)
				{
					for (int i = 0; i < places; i++)
					{
						names[kind][i] = in.readUTF();
						scores[kind][i] = in.readInt();
					}
				}
			}
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	private byte[] toBytes() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int kind = 0; kind < names.length; kind++)
		{
			for (int i = 0; i < names[kind].length; i++)
			{
				out.writeUTF(names[kind][i]);
				out.writeInt(scores[kind][i]);
			}
		}
		out.close();
		return bytes.toByteArray();
	}

	public void save() throws Exception
	{
		byte[] data = toBytes();
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try
		{
			store.setRecord(1, data, 0, data.length);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	public int size()
	{
		return names[0].length;
	}

	public String getName(int kind, int index)
	{
		return names[kind][index];
	}

	public int getScore(int kind, int index)
	{
		return scores[kind][index];
	}

	private boolean beats(int score, int other)
	{
		// Strict comparison: an equal score never beats, whichever way higherFirst orders the
		// table; with higherFirst false the lower score wins.
		return higherFirst ? score > other : score < other;
	}

	// The place a score takes: after every entry it does not beat, so ties keep the older first.
	private int rank(int kind, int score)
	{
		int place = 0;
		while (place < scores[kind].length && !beats(score, scores[kind][place]))
		{
			place++;
		}
		return place;
	}

	public boolean qualifies(int kind, int score)
	{
		return rank(kind, score) < scores[kind].length;
	}

	public void addEntry(int kind, String name, int score)
	{
		int place = rank(kind, score);
		if (place == scores[kind].length)
		{
			return;
		}
		// Shifts the entries from place onwards down by one, working from the end backwards so
		// nothing is overwritten before it is copied; the last entry drops out. Example with
		// places 3, scores 9, 5, 1 and a new 7: rank is 1, 5 moves to place 2, 1 is lost, giving
		// 9, 7, 5.
		for (int i = scores[kind].length - 1; i > place; i--)
		{
			names[kind][i] = names[kind][i - 1];
			scores[kind][i] = scores[kind][i - 1];
		}
		names[kind][place] = name;
		scores[kind][place] = score;
	}
}
