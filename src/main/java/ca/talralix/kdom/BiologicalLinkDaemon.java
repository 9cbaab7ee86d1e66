/*
 * Queues link and property requests under job codes and runs each request on its own worker
 * thread. Callers add packets to a job's queue, and a null job code gets a freshly generated one.
 * The map of queues and the ordered list of job codes change together, and every place that takes
 * both locks takes _jobs first. One background daemon thread, started by the constructor, visits
 * jobs round-robin, takes the head packet of each and starts a thread for it while the active
 * count is under the maximum. Each worker executes its packet and then calls yell, which for link
 * packets counts running work per job and tells the parent set when a batch's links have ended.
 */
package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class BiologicalLinkDaemon
{
   private static final Logger logger = Logger.getLogger( BiologicalLinkDaemon.class.getName() );
   /**
    * Worker threads started and not yet finished; the daemon compares it with the maximum before
    * starting another.
    */
   private SyncCounter numberActiveThreads = new SyncCounter();
   /**
    * Checked only by the daemon before it starts a thread, so a change takes effect on its next
    * pass; the default is 5.
    */
   private int maxNumberActiveThreads = 5;
   /**
    * Job code to an ArrayList of packets still waiting, kept in the order they were added.
    */
   private Map _jobs = new HashMap();
   /**
    * Job codes in order of first arrival, walked round-robin by the daemon; each entry has a
    * matching key in _jobs.
    */
   private ArrayList _job_order = new ArrayList();
   /**
    * Job the daemon last took a packet from; -1 makes the next pick start at the head of
    * _job_order.
    */
   private Long _current_job = new Long( -1 );
   private LinkDaemon __daemon = new LinkDaemon();
   /**
    * Parent set for packets built with a null set, so yell can tell them apart by equality instead
    * of a null check.
    */
   private static final Object NO_PARENT_SET = new Object();
   /**
    * Job code to the number of link packets taken from the queue whose yell has not finished;
    * guarded by the _jobs lock, and an entry is removed once its count returns to zero.
    */
   private Map _running = new HashMap();

   /**
    * Workers currently inside run, changed under this object's monitor.
    */
   int numThreadsInProgress = 0;

   public BiologicalLinkDaemon()
   {
      // Polling starts at construction; as a daemon thread it does not keep the JVM alive.
      __daemon.start();
   }

   public void setMaximumConcurrentThreads( int maxThreads )
   {
      // Lowering it stops no running thread; it only holds back new ones until the count drops
      // below it.
      maxNumberActiveThreads = maxThreads;
   }

   public int getMaximumConcurrentThreads()
   {
      return maxNumberActiveThreads;
   }

   public int getNumberActiveThreads()
   {
      return numberActiveThreads.getCounts();
   }

   public int getQueueSize()
   {
      // Sums waiting packets over all jobs, so packets already handed to threads are not counted;
      // jobs with 3 and 2 waiting give 5.
      int size = 0;
      synchronized ( _jobs )
      {
         synchronized ( _job_order )
         {
            Iterator iter = _job_order.iterator();
            while ( iter.hasNext() )
            {
               size += ( (ArrayList) _jobs.get( iter.next() ) ).size();
            }//while;
         }
      }
      return size;
   }

   public int getQueueSize( Long job_code )
   {
      // Gives 0 for an unknown code and for a finished one, since the daemon drops a job's entry
      // once its queue is empty.
      synchronized ( _jobs )
      {
         ArrayList v = (ArrayList) _jobs.get( job_code );
         if ( v == null ) return 0;
         return v.size();
      }
   }

   public int getNumberJobs()
   {
      // A job whose last packet was taken no longer counts, even while its threads still run.
      synchronized ( _jobs )
      {
         return _jobs.size();
      }
   }

   public Long startPropertyRequestBatch( BiologicalDataSet set, BiologicalField field )
   {
      return addPropertyRequests( set, field, null );
   }

   public Long startLinkRequestBatch( BiologicalDataSet set, BiologicalLinkDefinition def )
   {
      return addLinkRequests( set, def, null );
   }

   public Long startLinkRequestBatch( BiologicalDataSet set, BiologicalPath path )
   {
      return addLinkRequests( set, path, null );
   }

   /**
    * No parent set is given, so this packet's yell only lowers the job's running count.
    */
   public Long addLinkRequest( BiologicalData data, BiologicalLinkDefinition def, Long job_code )
   {
      return addLinkRequest( data, def, null, job_code );
   }

   public Long addLinkRequest( BiologicalData data, BiologicalLinkDefinition def,
         BiologicalDataSet parent_set, Long job_code )
   {
      // The pending mark is set before the packet is queued, so it is up before the daemon can run
      // it.
      data.setInteractionPending( def );
      LinkPacket packet = new LinkPacket( data, parent_set, def );

      synchronized ( _jobs )
      {
         synchronized ( _job_order )
         {
            ArrayList queue = null;
            // A null code starts a new job; an unknown code is registered at the end of the order;
            // either way the code used is returned.
            if ( job_code == null )
            {
               queue = new ArrayList();
               job_code = new Long( BiologicalConstants.generateUniqueIdentifier() );
               queue.add( packet );
               _jobs.put( job_code, queue );
               _job_order.add( job_code );
            }
            else
            {
               queue = (ArrayList) _jobs.get( job_code );
               if ( queue == null )
               {
                  queue = new ArrayList();
                  _jobs.put( job_code, queue );
                  _job_order.add( job_code );
               }
               queue.add( packet );
            }
         }
      }

      return job_code;
   }

   public Long addPropertyRequest( BiologicalData data, BiologicalField field,
         BiologicalDataSet parent_set, Long job_code )
   {
      data.setPropertyPending( field );

      // When the data reports no property pending for the field after marking, nothing is queued
      // and null is returned instead of a job code.
      if ( !data.arePropertiesPending( field ) )
      {
         return null;
      }

      synchronized ( _jobs )
      {
         synchronized ( _job_order )
         {

            PropertyPacket packet = new PropertyPacket( data, parent_set, field );
            ArrayList queue = null;
            if ( job_code == null )
            {
               queue = new ArrayList();
               job_code = new Long( BiologicalConstants.generateUniqueIdentifier() );
               queue.add( packet );
               _jobs.put( job_code, queue );
               _job_order.add( job_code );
            }
            else
            {
               queue = (ArrayList) _jobs.get( job_code );
               if ( queue == null )
               {
                  queue = new ArrayList();
                  _jobs.put( job_code, queue );
                  _job_order.add( job_code );
               }
               queue.add( packet );
            }
         }
      }

      return job_code;
   }

   public Long addPropertyRequests( BiologicalDataSet set, BiologicalField field, Long job_code )
   {
      synchronized ( _jobs )
      {
         synchronized ( _job_order )
         {

            ArrayList queue = null;
            // Each member of the set is marked pending and gets a packet with the set as parent;
            // an empty set still registers a job with an empty queue, which the daemon drops the
            // next time it reaches it.
            if ( job_code == null )
            {
               queue = new ArrayList();
               job_code = new Long( BiologicalConstants.generateUniqueIdentifier() );
               Iterator iter = set.iterator();
               while ( iter.hasNext() )
               {
                  BiologicalData data = (BiologicalData) iter.next();
                  data.setPropertyPending( field );
                  queue.add( new PropertyPacket( data, set, field ) );
               }
               _jobs.put( job_code, queue );
               _job_order.add( job_code );
            }
            else
            {
               // Packets are built before the lookup so the set is walked once whether or not the
               // job already exists; with an existing queue they go after its waiting packets.
               ArrayList link_packets = new ArrayList();
               Iterator iter = set.iterator();
               while ( iter.hasNext() )
               {
                  BiologicalData data = (BiologicalData) iter.next();
                  data.setPropertyPending( field );
                  link_packets.add( new PropertyPacket( data, set, field ) );
               }//while;

               queue = (ArrayList) _jobs.get( job_code );
               if ( queue == null )
               {
                  queue = link_packets;
                  _jobs.put( job_code, queue );
                  _job_order.add( job_code );
               }
               else
               {
                  queue.addAll( link_packets );
               }
            }
         }
      }

      return job_code;
   }

   public Long addLinkRequests( BiologicalDataSet set, BiologicalLinkDefinition def, Long job_code )
   {
      synchronized ( _jobs )
      {
         synchronized ( _job_order )
         {

            ArrayList queue = null;
            // Same steps as for property requests, but link packets are marked with
            // setInteractionPending.
            if ( job_code == null )
            {
               queue = new ArrayList();
               job_code = new Long( BiologicalConstants.generateUniqueIdentifier() );
               Iterator iter = set.iterator();
               while ( iter.hasNext() )
               {
                  BiologicalData data = (BiologicalData) iter.next();
                  data.setInteractionPending( def );
                  queue.add( new LinkPacket( data, set, def ) );
               }
               _jobs.put( job_code, queue );
               _job_order.add( job_code );
            }
            else
            {
               ArrayList link_packets = new ArrayList();
               Iterator iter = set.iterator();
               while ( iter.hasNext() )
               {
                  BiologicalData data = (BiologicalData) iter.next();
                  data.setInteractionPending( def );
                  link_packets.add( new LinkPacket( data, set, def ) );
               }//while;

               queue = (ArrayList) _jobs.get( job_code );
               if ( queue == null )
               {
                  queue = link_packets;
                  _jobs.put( job_code, queue );
                  _job_order.add( job_code );
               }
               else
               {
                  queue.addAll( link_packets );
               }
            }
         }
      }

      return job_code;
   }

   public Long addLinkRequests( BiologicalDataSet set, BiologicalPath path, Long job_code )
   {
      synchronized ( _jobs )
      {
         synchronized ( _job_order )
         {

            // Only the path's first definition is marked pending; the packet keeps the whole path,
            // and yell uses this same first definition.
            BiologicalLinkDefinition def = path.getPath()[ 0 ];

            ArrayList queue = null;
            if ( job_code == null )
            {
               queue = new ArrayList();
               job_code = new Long( BiologicalConstants.generateUniqueIdentifier() );
               Iterator iter = set.iterator();
               while ( iter.hasNext() )
               {
                  BiologicalData data = (BiologicalData) iter.next();
                  data.setInteractionPending( def );
                  queue.add( new LinkPacket( data, set, path ) );
               }
               _jobs.put( job_code, queue );
               _job_order.add( job_code );
            }
            else
            {
               ArrayList link_packets = new ArrayList();
               Iterator iter = set.iterator();
               while ( iter.hasNext() )
               {
                  BiologicalData data = (BiologicalData) iter.next();
                  data.setInteractionPending( def );
                  link_packets.add( new LinkPacket( data, set, path ) );
               }//while;

               queue = (ArrayList) _jobs.get( job_code );
               if ( queue == null )
               {
                  queue = link_packets;
                  _jobs.put( job_code, queue );
                  _job_order.add( job_code );
               }
               else
               {
                  queue.addAll( link_packets );
               }
            }
         }
      }

      return job_code;
   }

   public boolean endJob( Long job_code )
   {
      synchronized ( _jobs )
      {
         // Drops only waiting packets; running ones finish and still yell, and pending marks on
         // the data stay set.
         ArrayList queue = (ArrayList) _jobs.get( job_code );
         if ( queue == null ) return false;
         // The job stays in the order with an empty queue, and the daemon removes it the next time
         // it picks it.
         queue.clear();
         return true;
      }
   }

   // counts a link packet of the job into or out of its threads; whether the job's links have ended with it
   private boolean countPacket( Long job_code, int n )
   {
      synchronized ( _jobs )
      {
         Integer running = (Integer) _running.get( job_code );
         // With two link packets of a job running the count is 2: the first yell brings it to 1
         // and returns false, the second brings it to 0.
         int count = ( running == null ? 0 : running.intValue() ) + n;
         if ( count == 0 ) _running.remove( job_code ); else _running.put( job_code, new Integer( count ) );
         // A nonzero count means links are still running; a zero count with the job already gone
         // from _jobs means nothing more can run.
         if ( count != 0 || !_jobs.containsKey( job_code ) ) return count == 0;
         // property packets still queued don't hold the links' end back
         for ( Iterator iter = ( (ArrayList) _jobs.get( job_code ) ).iterator(); iter.hasNext(); )
         {
            // A queued link packet will still run and yell later, so the end is not reported yet.
            if ( iter.next() instanceof LinkPacket ) return false;
         }
         return true;
      }
   }

   protected void moveRequests( BiologicalLinkDaemon dest )
   {
      throw new UnsupportedOperationException("moveRequests( dest ) is not currently implemented.");
   }

   protected void finalize()
   {
      // Sets the daemon's stop flag, which its loop reads only at the top of each pass.
      __daemon.requestShutdown();
   }

   /*
    ***************************************************************************
    *
    * Interface( s )
    *
    ***************************************************************************
    */
   private interface Packet
   {
      /**
       * Does the packet's work on the worker thread.
       */
      public void execute();

      /**
       * Called after execute, even when execute threw, with the code of the job the packet was
       * taken from.
       */
      public void yell( Long parent_job );
   }

   /*
    ***************************************************************************
    *
    * Data Struct( s )
    *
    ***************************************************************************
    */
   private class SyncCounter
   {
      /**
       * Monitor guarding counter for every read and write.
       */
      private Object sync = new Object();
      private int counter = 0;

      public SyncCounter()
      {
      }

      public int getCounts()
      {
         int n = -1;
         synchronized ( sync )
         {
            n = counter;
         }
         return n;
      }

      /**
       * Used by workers to pull a count that went below zero back to zero.
       */
      public void setCount( int n )
      {
         synchronized ( sync )
         {
            counter = n;
         }
      }

      public void increment()
      {
         synchronized ( sync )
         {
            counter++;
         }
      }

      public void decrement()
      {
         synchronized ( sync )
         {
            counter--;
         }
      }
   }

   /*
    ***************************************************************************
    *
    * Packets
    *
    ***************************************************************************
    */
   private class PropertyPacket implements Packet
   {
      public BiologicalData DATA;
      public BiologicalField FIELD;

      /**
       * A null set leaves SET as NO_PARENT_SET.
       */
      public PropertyPacket( BiologicalData data, BiologicalDataSet set, BiologicalField field )
      {
         DATA = data;
         if ( set != null )
         {
            SET = set;
         }
         FIELD = field;
      }

      public Object SET = NO_PARENT_SET;

      public void execute()
      {
         // Clears the pending mark before fetching; the fetched value is not kept here.
         DATA.setPropertyPending( FIELD, false );
         DATA.getProperty( FIELD );
      }

      /**
       * Does nothing, so property packets never touch _running and never hold back a batch's link
       * end.
       */
      public void yell( Long parent_job )
      {
      }
   }

   private class LinkPacket implements Packet
   {
      public LinkPacket( BiologicalData data, BiologicalDataSet set,
            BiologicalLinkDefinition def )
      {
         DATA = data;
         if ( set != null )
         {
            SET = set;
         }
         DEF = def;
      }

      public LinkPacket( BiologicalData data, BiologicalDataSet set, BiologicalPath path )
      {
         DATA = data;
         if ( set != null )
         {
            SET = set;
         }
         DEF = path;
      }
      
      public BiologicalData DATA;
      /**
       * Holds either a BiologicalLinkDefinition or a BiologicalPath; execute and yell branch on
       * its type.
       */
      public Object DEF;
      public Object SET = NO_PARENT_SET;

      public void execute()
      {
         if ( DEF instanceof BiologicalLinkDefinition )
         {
            DATA.link( (BiologicalLinkDefinition) DEF );
         }
         else
         {
            DATA.link( (BiologicalPath) DEF );
         }
      }

      public void yell( Long parent_job )
      {
         // Packets with no parent set have no one to notify and only lower the running count.
         if ( SET.equals( NO_PARENT_SET ) )
         {
            countPacket( parent_job, -1 );
            return;
         }

         // For a path the first definition is used, matching the one marked pending when the
         // packet was queued.
         BiologicalLinkDefinition def = DEF instanceof BiologicalLinkDefinition ? (BiologicalLinkDefinition) DEF : ( (BiologicalPath) DEF ).getPath()[ 0 ];
         try
         {
            // Holding the set's monitor keeps each packet's link notifications together against
            // other workers notifying the same set.
            synchronized ( SET )
            {
               Iterator iter = DATA.getInteractionData( def );
               while ( iter.hasNext() )
               {
                  ( (BiologicalDataSet) SET ).notifyAllLinkCreated( DATA,
                        (BiologicalData) iter.next() );
               }
            }
         }
         finally
         {
            // In finally so the count drops even when a notification throws; only the yell that
            // ends the job's links reports the batch end.
            if ( countPacket( parent_job, -1 ) )
            {
               ( (BiologicalDataSet) SET ).notifyAllBatchLinkEnded( def );
            }
         }
      }
   }

   /*
    ***************************************************************************
    *
    * Daemon Threads
    *
    ***************************************************************************
    */
   private class LinkDaemon extends Thread
   {
      private boolean __shutdown_request = false;

      public LinkDaemon()
      {
         // Priority 1 is Thread.MIN_PRIORITY.
         this( 1 );
      }

      public LinkDaemon( int priority )
      {
         setPriority( priority );
         // Must be called before start, since setDaemon throws on a live thread.
         setDaemon( true );
      }

      public void run()
      {
         // Each pass takes at most one packet and starts at most one thread.
         while( !__shutdown_request )
         {

            Packet packet = null;
            Long job_code = null;

            synchronized ( _jobs )
            {
               synchronized ( _job_order )
               {

                  // With no jobs or at the limit nothing is taken and the pass sleeps.
                  if ( _job_order.size() > 0
                        && numberActiveThreads.getCounts() < maxNumberActiveThreads )
                  {
                     // We need to select a job (round-robin over the job order)
                     if ( _current_job.longValue() == -1 )
                     {
                        job_code = (Long) _job_order.get( 0 );
                     }
                     else
                     {
                        // With order [A,B,C] and current B the index is 1 and C is picked; with
                        // current C it is the last, so A is picked; if the current job is no
                        // longer listed, indexOf gives -1 and idx + 1 selects the first job.
                        int idx = _job_order.indexOf( _current_job );

                        if ( idx < _job_order.size() - 1 )
                        {
                           job_code = (Long) _job_order.get( idx + 1 );
                        }
                        else
                        {
                           job_code = (Long) _job_order.get( 0 );
                        }
                     }

                     _current_job = job_code;

                     // We need to retrieve the packet
                     ArrayList queue = (ArrayList) _jobs.get( job_code );
                     if ( queue.size() > 0 )
                     {
                        packet = (Packet) queue.remove( 0 );
                        // Counted while still under the lock, before the job can be removed, so an
                        // earlier packet's yell cannot see zero running and no job while this one
                        // is still to run.
                        if ( packet instanceof LinkPacket ) countPacket( job_code, 1 );
                     }
                     // An emptied job is removed and the cursor moves to the previous job, so
                     // round-robin resumes with the job that followed it: removing B from [A,B,C]
                     // leaves current A and picks C next; removing A resets to -1 and picks B at
                     // the head.
                     if ( queue.size() == 0 )
                     {
                        int idx = _job_order.indexOf( job_code );
                        _job_order.remove( job_code );
                        _jobs.remove( job_code );
                        if ( idx == 0 )
                        {
                           _current_job = new Long( -1 );
                        }
                        else
                        {
                           _current_job = (Long) _job_order.get( idx - 1 );
                        }
                     }
                  }//if
               }
            }

            if ( packet != null && job_code != null )
            {
               // Counted before start so the next pass sees this thread toward the limit.
               numberActiveThreads.increment();

               LinkThread lt = new LinkThread( packet, job_code );
               lt.start();
            }
            else
            {
               try
               {
                  // Idle or at the limit, the daemon waits half a second; an interrupt only cuts
                  // the wait short.
                  Thread.sleep( 500 );
               }
               catch ( InterruptedException i )
               {
                  // ignore
               }
               Thread.yield();
            }
         }//while
      }

      public void requestShutdown()
      {
         __shutdown_request = true;
      }

   }

   private class LinkThread extends Thread
   {
      private Packet __packet;
      private Long __parent_job = null;

      public LinkThread( Packet packet, Long job_code )
      {
         __packet = packet;
         __parent_job = job_code;
      }

      public void run()
      {
         try
         {
            // Exceptions from yell are caught below, and the finally block runs on every exit.
            synchronized ( BiologicalLinkDaemon.this ) { numThreadsInProgress++; }
            try
            {
               __packet.execute();
            }
            catch ( Exception e )
            {
               // a packet that failed still ends its part of the job
               e.printStackTrace();
            }
            __packet.yell( __parent_job );
         }
         catch ( Exception e )
         {
            e.printStackTrace();
            return;
         }
         finally
         {
            // Frees this thread's slot on every exit, so the daemon can start another.
            numberActiveThreads.decrement();
            // A count below zero is pulled back to zero.
            if ( numberActiveThreads.getCounts() < 0 )
            {
               numberActiveThreads.setCount( 0 );
            }
            synchronized ( BiologicalLinkDaemon.this ) { numThreadsInProgress--; }
         }
      }
   }
}
