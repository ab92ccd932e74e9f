package com.sap.sdb.msgServer.database;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.client.MessageImpl;

import java.util.HashMap;

/**
 * Class to cache current messages in memory.
 * The singleton of this class is shared by delivery threads.
 *
 */
public class MessageCache
{

    /** Statistic: Count of search */
    private long m_countSearch;

    /** Statistic: Count of messages received */
    private long m_countReceived;

    /** Statistic: Count of statistic-calls */
    private int m_countCallStatistics;

    /** Hashmap: keys is message id, values is the cache Entry */
    private HashMap m_hashMap;

    /**
     * Maximum of messages in cache.
     */
    private int m_maxMessages = 0;

    /**
     * Maximum of used storage space for messages (in bytes).
     */
    private long m_maxMessageSpace = 0;

    /**
     * Maximum of used storage space per message (in bytes).
     * A large message is not inserted in the cache.
     */
    private long m_maxSpacePerMessage = 0;

    /**
     * Current use of memory space for messages (in bytes).
     */
    private long m_usedMessageSpace = 0;

    /**
     * Singleton object of message cache.
     */
    private static MessageCache m_cache = new MessageCache();

    /**
     * Head of message list used in cache (most recently used element).
     */
    private Entry m_first;
   /**
    * Tail of message list used in cache (to remove last element).
    */
    private Entry m_last;

    /**
     * Constant for minimum number of messages in cache.
     */
    private static final int MIN_MESSAGES = 10;

    /**
     * Constant for maximum number of messages in cache.
     */
    private static final int MAX_MESSAGES = 100000;

    /**
     * Constant for minumum space in bytes for caching a message.
     */
    private static final int MIN_SPACE_PER_MSG = 256; 



    /**
     * Node of a doubly linked list ordered most recently used first, also stored as the value in
     * m_hashMap under m_key.
     */
    private static class Entry
    {
	MessageImpl m_msg; //message
	Long m_key; //key value for message (message id)
        long m_usedBytes; //number of bytes the message occupies
	Entry m_next;  //pointer to next list element
	Entry m_prev;  //pointer to previous list element

	Entry(MessageImpl msg, long usedBytes)
	{
	    this.m_msg = msg;
	    // The key is fixed at construction from the message ID.
	    this.m_key = new Long(msg.getMessageID());
	    this.m_usedBytes = usedBytes;
	    this.m_next = null;
	    this.m_prev = null;
	}

	void clear()
	{
	    this.m_msg = null;
	    this.m_key = null;
	    this.m_next = null;
	    this.m_prev = null;
	}
    }

    private MessageCache()
    {
        m_countCallStatistics = 0;
        m_countSearch = 0;
        m_countReceived = 0;
        m_hashMap = null;
        m_first = null;
        m_last = null;
    }

    /**
     * Adds a new entry at the beginning of the list.
     * Caller has synchronized this task.
     *
     * @param  entry Entry to be added to list.
     */
    private void addToList(Entry entry)
    {
        // The new entry becomes the head; on an empty list it is also the tail.
        if (m_first == null)
	    //list is empty, add new entry as last
	    m_last = entry;
        else
	    m_first.m_prev = entry;
	
	entry.m_next = m_first;
	entry.m_prev = null;
	m_first = entry;    
    }

    /**
     * Static method to create an initialize the message cache.
     *
     * @param  maxMessageSpaceKB Size of cache in kilobytes.
     * Sizes below 10 * MIN_SPACE_PER_MSG bytes are raised to that minimum.
     */
    public static void createInstance(long maxMessageSpaceKB)
    {
	// Zero or less leaves m_maxMessageSpace at 0 and m_hashMap null, and get, insert and
	// printStatistics then return at once.
	if (maxMessageSpaceKB <= 0)
	    //cache is disabled
	    return;
	
	// Example: 1 KB gives 1024 bytes, raised to 2560.
	long wantedSpace = maxMessageSpaceKB * 1024;
	if (wantedSpace < 10 * MIN_SPACE_PER_MSG)
	    wantedSpace = 10 * MIN_SPACE_PER_MSG;
	
	m_cache.init(wantedSpace);
    }

    /**
     * Decrease the used space by specified bytes.
     *
     * @param  releasedBytes Bytes to be released.
     */
    private void decreaseUsedMessageSpace(long releasedBytes)
    {
	if (releasedBytes <= 0)
	    return;
	
	m_usedMessageSpace = (m_usedMessageSpace > releasedBytes) ? m_usedMessageSpace - releasedBytes : 0;
    }

    /**
     * Static method to get a message from cache. Caller should not
     * modify the message because this is not synchronized
     * in this class.
     *
     * @param  msgID Message ID of message.
     *
     * @return The message or null if not available.
     */
    public static MessageImpl get(long msgID)
    {
	// Needed because m_hashMap is null while the cache is disabled.
	if (m_cache.m_maxMessageSpace <= 0)
	    return null;
	return m_cache.getMessage(msgID);
    }
        

    /**
     * Gets a message from cache or null if not available.
     * Caller should not
     * modify the message because this is not synchronized
     * in this class.
     *
     * @param  msgID Message ID of message.
     *
     * @return The message or null if not available.
     */
    private synchronized MessageImpl getMessage(long msgID)
    {
	// Both counters restart together so the hit rate stays consistent.
	if (m_countSearch < Long.MAX_VALUE)
	    m_countSearch++;
	else
	{
	    //reset if too large
	    m_countSearch = 1;
	    m_countReceived = 0;
	}

	Long key = new Long(msgID);
	Entry entry = (Entry)m_hashMap.get(key);
	if (entry == null)
	    //no entry found
	    return null;
	// A key mismatch removes the entry and counts as a miss.
	if (entry.m_key.compareTo(key) != 0)
	{
	    //entries in hashmap and linked list are inconsistent
	    removeEntry(entry, key);
	    return null;
	}
	
	MessageImpl msg = entry.m_msg;
	// A queue message leaves the cache on its first read, so a second get for the same ID returns
	// null.
	if (msg.isQueueMessage())
	    //queue messages will be removed from cache after delivery
	    removeEntry(entry);
	else
	    //for topic messages reorder to avoid messages from being removed
	    reorder(entry);
	
	m_countReceived++;
	
	return msg;
    }

    /**
     * Initialization of cache with specified maximum memory space.
     *
     * @param  maxMessageSpace Cache size in bytes.
     * Must be greater or equal 10 * MIN_SPACE_PER_MSG.
     */
    private synchronized void init(long maxMessageSpace)
    {
	if (10 * MIN_SPACE_PER_MSG > maxMessageSpace)
	    return;

	m_maxMessageSpace = maxMessageSpace;
	// Example: 2560 bytes allow 256 bytes per message and 10 messages; 1 MB allows 104,857 bytes
	// per message and 4096 messages. The count is capped at 100,000 above 25,600,000 bytes.
	m_maxSpacePerMessage = maxMessageSpace / 10;
	m_maxMessages = ((maxMessageSpace / MIN_SPACE_PER_MSG) > MAX_MESSAGES) ?
	    MAX_MESSAGES : (int)(maxMessageSpace / MIN_SPACE_PER_MSG);
	m_hashMap = new HashMap(m_maxMessages);
	
	Server.log("Message cache: " + (maxMessageSpace/1024) + " KB");
    }


    /**
     * Static method to insert a message into the cache.
     *
     * @param  msg Message to be inserted.
     */
    public static void insert(MessageImpl msg)
    {
	if (m_cache.m_maxMessageSpace <= 0)
	    return;

	long usedBytes = msg.getBytesUsed();
	// A message larger than a tenth of the cache is never cached.
	if (usedBytes > m_cache.m_maxSpacePerMessage)
	    //message is too large for cache
	    return;

	m_cache.insertMessage(msg, usedBytes);
    }

    /**
     * Inserts a message into the cache. If cache is full
     * messages are removed from end of list until the message
     * to be inserted fits into cache.
     *
     * @param  msg Message to be inserted.
     * @param  usedBytes Number of bytes the message is using.
     */
    private synchronized void insertMessage(MessageImpl msg, long usedBytes)
    {
	if (m_usedMessageSpace + usedBytes > m_maxMessageSpace)
	{
	    // Evicts at most a tenth of the entries, and at least one when the cache is not empty; 45
	    // entries allow up to 4. If that frees too little, the message is not cached.
	    int maxEntriesToRemove =
		(m_hashMap.size() >= MIN_MESSAGES) ?
		m_hashMap.size() / MIN_MESSAGES : (m_hashMap.size() > 0) ? 1 : 0;
	    for (int i = 0; i < maxEntriesToRemove; i++)
	    {
		removeLast();
		if (m_usedMessageSpace + usedBytes <= m_maxMessageSpace)
		    break;
	    }
	}
	if(m_usedMessageSpace + usedBytes > m_maxMessageSpace)
	    //cache is still too full or
	    //message is too large for cache
	    return;
	
	// One eviction is enough, as each insert adds one entry.
	if (m_hashMap.size() >= m_maxMessages)
	    //too many messages in cache, remove last
	    removeLast();
	
	Entry entry = new Entry(msg, usedBytes);
	Entry oldEntry = (Entry)m_hashMap.get(entry.m_key);
	// Removing the old entry first subtracts its bytes, so space is not counted twice for the same
	// ID.
	if (oldEntry != null)
	    //message already in cache
	    removeEntry(oldEntry, entry.m_key);
	m_hashMap.put(entry.m_key, entry);
	addToList(entry);
	m_usedMessageSpace += usedBytes;
    }

    /**
     * Prints statistics of cache.
     *
     * @return  A string with statistics of cache.
     */
    private synchronized String printCacheStatistics()
    {
	m_countCallStatistics++;
	String prefix = "    Message cache:      ";

	String ret = prefix + "space       = " + m_usedMessageSpace/1024 + "/" + m_maxMessageSpace/1024 + " KB" + Server.lineSep;
	// The divisor is at least 2560, since init never accepts less.
	ret += prefix + "used space  = " + m_usedMessageSpace * 100 / m_maxMessageSpace + "%" + Server.lineSep;
	ret += prefix + "messages    = " + m_hashMap.size() + Server.lineSep;
	if (m_usedMessageSpace <= 0)
	{
	    //cache is empty, reset search
	    m_countSearch = 0;
	    m_countReceived = 0;
	}
	if (m_countSearch > 0)
	{
	    long hitRate;
	    // Divides first when 100 * m_countReceived could overflow a long.
	    if (Long.MAX_VALUE/100 < m_countReceived)
		hitRate = m_countReceived / (m_countSearch / 100);
	    else
		hitRate = (100 * m_countReceived) / m_countSearch;
	    ret += prefix + "hit rate    = " + hitRate + "%" + Server.lineSep;
	}

	// Every 100th call restarts the hit counters, so the rate reflects recent searches.
	if (m_countCallStatistics >= 100)
	{
	    m_countCallStatistics = 0;
	    //reset call hit rate
	    m_countSearch = 0;
	    m_countReceived = 0;
	}
	return ret;
    }

    /**
     * Static method to print statistics of message cache.
     *
     * @return A string with statistics of message cache.
     */
    public static String printStatistics()
    {
	if (m_cache.m_maxMessageSpace <= 0)
	    return "";
	
	return m_cache.printCacheStatistics();
    }

    /**
     * Remove entry from cache.
     * Caller has to synchronize this task.
     *
     * @param  entry Entry to be removed from the cache.
     */
    private void removeEntry(Entry entry)
    {
	removeEntry(entry, entry.m_key);
    }

    /**
     * Remove entry from cache.
     * Caller has to synchronize this task.
     *
     * @param  entry Entry to be removed from the cache.
     * @param  key Key for entry in cache.
     */
    private void removeEntry(Entry entry, Long key)
    {
	if (key != null)
	    m_hashMap.remove(key);
        if(entry != null)
	{
	    decreaseUsedMessageSpace(entry.m_usedBytes);
	    // Unlinking must come before clear, which nulls the links removeFromList reads.
	    removeFromList(entry);
            entry.clear();
	}
    }

    /**
     * Removes in entry from list.
     * Caller has to synchronize this task.
     *
     * @param  removeEntry Entry to be removed from list.
     */
    private void removeFromList(Entry removeEntry)
    {
        // Head and tail are moved when the entry is at an end; otherwise its neighbours are linked
        // to each other.
        if (removeEntry == m_first)
	    m_first = removeEntry.m_next;
	else
	    removeEntry.m_prev.m_next = removeEntry.m_next;
	if (removeEntry == m_last)
	    m_last = removeEntry.m_prev;
	else
	    removeEntry.m_next.m_prev = removeEntry.m_prev;
    }

    /**
     * Removes last entry from list and cache.
     * Caller has to synchronize this task.
     */
     private void removeLast()
     {
         if (m_last == null)
            return;

         Entry entry = m_last;
         decreaseUsedMessageSpace(entry.m_usedBytes);
         m_hashMap.remove(entry.m_key);
         removeFromList(entry);
         entry.clear();
     }

    /**
     * Reorders the entry so that is in the head of the list.
     * Caller has to synchronize this task.
     *
     * @param  entry Entry to be reordered.
     */
    private void reorder(Entry entry)
    {
	// Moves the entry to the head so removeLast evicts it last.
	removeFromList(entry);
	addToList(entry);
    }
}
