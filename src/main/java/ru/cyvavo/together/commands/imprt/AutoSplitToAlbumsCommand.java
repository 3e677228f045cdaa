/*
 * Groups the photos and videos that an earlier step put on the shared model into albums by
 * creation time and location, names each group, and hands each one to its own import command. run
 * fixes the order of work: startHierarchical puts each item into a cluster, postProcess merges
 * close clusters and small ones and then names them, and startImport submits one command per
 * cluster. The state lives in two SparseArrays keyed by cluster id: clusters holds each cluster's
 * centre, count and name, and clusterItems holds its member items. Every step keeps the keys of
 * the two arrays in step.
 */
package ru.cyvavo.together.commands.imprt;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.ImportData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.vo.ItemToImport;
import ru.cyvavo.together.utils.ContentResolverUtils;

public class AutoSplitToAlbumsCommand extends BaseImportCommand {
	
	/**
	 * Exclusive upper bound, in milliseconds, on the gap between an item's time and a cluster's
	 * time centre for joinSomeCluster to consider that cluster: 3600*1000*24*14 = 1,209,600,000
	 * ms, which is 14 days.
	 */
	private static final long MAX_TIME_INTERVAL = 3600L*1000*24*14;
	
	/**
	 * Mean Earth radius in kilometres, so the haversine result in compareByLocation comes out in
	 * km.
	 */
	private static final double EARTH_RADIUS = 6371;
	/**
	 * Inclusive distance in km within which two known locations count as the same place.
	 */
	private static final double MAX_DISTANCE = 500;
	/**
	 * Name of the catch-all cluster built by unitOthersClusters; findNames does not rename a
	 * cluster that carries it.
	 */
	private static final String OTHER_VIDEOS_NAME = "Other videos";
        
        /**
         * A cluster with fewer counted items than this and no known location is folded into the
         * catch-all cluster. A cluster with fewer than two is folded whatever its location.
         */
        private static final int MIN_ELEMENTS_IN_CLUSTER = 3;
        
        /**
         * Two clusters whose time centres lie within this gap, inclusive, are merged by
         * unitCloseOnes if their locations also match.
         */
        private static final long MIN_TIME_INTERVAL = 3600L*1000*24*4; // 96 h ~ 4 days 
        
        /**
         * Maps cluster id to the cluster summary. Keys are added only by createCluster and removed
         * only by unitClusters, always together with clusterItems.
         */
        private SparseArray<ClusterItem> clusters;
        /**
         * Maps cluster id to its member items, of every itemType; recalculateClusterCenter
         * averages over this list.
         */
        private SparseArray<ArrayList<ItemToImport>> clusterItems;

        /**
         * Set in startImport and sized by the cluster count; importCluster uses it, so it must be
         * set before any importCluster call.
         */
        private Executor clusterExecutor;        

	public AutoSplitToAlbumsCommand(InternalData internalData, UploadCommandStatusCallback callback) {
		super(internalData, callback);		
                clusters = new SparseArray<ClusterItem>();
                clusterItems = new SparseArray<ArrayList<ItemToImport>>();                
	}

	@Override
	public void run() {
		// collect data, perform cluster analysis and import new albums
		if (model.importRecords.autoSelectedVideos == null || model.importRecords.autoSelectedVideos.size() == 0) {
			// With no detected videos there is nothing to cluster, even if photos were found, so
			// the command completes with false for both arguments.
			completeExecution(false, false);
		} else {
			app.ga.trackClusteringVideos(model.importRecords.autoSelectedVideos.size());
			// The order matters: postProcess needs the clusters built here, and startImport needs
			// the names that postProcess assigns.
			startHierarchical();
                        TLog.d(this,"Clusters after hierarchical", clusters.size());
                        postProcess();
                        startImport();
                        // Completion is reported as soon as the cluster commands are handed to the
                        // executor; nothing here waits for them to finish.
                        completeExecution(true, true);
		}
	}                        
        
        private void startImport() {
            if (clusters == null || clusters.size() == 0) return;
            TLog.d(this,"Total clusters to import", clusters.size());
            app.ga.trackClusteringClusters(clusters.size());
            // If the runner returns no executor, no cluster is imported, but run still reports
            // completion.
            clusterExecutor = CommandRunner.getInstance().getImportClusterExecutor(clusters.size());
            if (clusterExecutor != null) {
                for (int iCluster = 0; iCluster < clusters.size(); iCluster++) {
                    int clusterId = clusters.keyAt(iCluster);
                    ClusterItem cluster = clusters.get(clusterId);
                    // Both arrays share keys, so the item list is found under the same id as the
                    // cluster.
                    ArrayList<ItemToImport> items = clusterItems.get(clusterId);             
                    importCluster(cluster,items);
                }
            }
        }
        
        /**
         * Builds an ImportData that holds only the cluster's itemType 0 items, marks its upload as
         * prevented, and submits the factory's command to clusterExecutor. A missing or empty
         * cluster is skipped.
         */
        private void importCluster(ClusterItem cluster, ArrayList<ItemToImport> items) {
            if (cluster == null || items == null || items.size() == 0) return;            
            // generateNameForCluster returns null when no itemType 0 item has a time, so a
            // fallback name is taken from ContentResolverUtils.
            if (cluster.name == null || cluster.name.isEmpty()) {
                cluster.name = ContentResolverUtils.getFirstPossibleAlbumName(getContentResolver());
            } 
            TLog.d(this,"Import cluster", cluster.name, "with", cluster.numElements, "elements");
            ImportData data = new ImportData(cluster.name, false);
            data.setImportRecords(generateImportItems(items));
            data.setUploadPrevented(true);
            IUploadCommand cmd = CommandsFactory.getInstance().getCommand(
                    10,
                    1,
                    data, callback);
            clusterExecutor.execute(cmd);
            // Counted once for each submitted cluster, before its command has run.
            app.ga.trackClusteringAlbums(1);
        }
        
        /**
         * Items of other types still shape the clusters but are left out of the import records.
         */
        private ArrayList<ItemToImport> generateImportItems(ArrayList<ItemToImport> items) {
            ArrayList<ItemToImport> res = new ArrayList<ItemToImport>();
            for (ItemToImport it : items) {
                if (it.itemType == 0) {
                    res.add(it);
                }
            }
            return res;
        }
        
        /**
         * Close clusters are merged first, so the small-cluster check sees the merged counts.
         * Naming comes last, so uniqueness is checked against the final clusters, including the
         * catch-all name.
         */
        private void postProcess() {
            if (clusters == null || clusters.size() == 0) return;
            unitCloseOnes();
            unitOthersClusters();
            findNames();
        }
        
        /**
         * nameIsUnique compares against the names already assigned, so clusters earlier in key
         * order claim a name first and later ones get suffixes.
         */
        private void findNames() {
            for (int iCluster = 0; iCluster < clusterItems.size(); iCluster++) {
                int clusterId = clusterItems.keyAt(iCluster);
                if (clusters.get(clusterId).name == null || !clusters.get(clusterId).name.equals(OTHER_VIDEOS_NAME)) {
                    String name = generateNameForCluster(clusterItems.get(clusterId));
                    clusters.get(clusterId).name = name;
                }
            }  
        }
        
        @SuppressLint("SimpleDateFormat")
        private String generateNameForCluster(ArrayList<ItemToImport> items) {
            if (items == null || items.size() == 0) return null;
            String album = null;        
            boolean albumOnceChanged = false;
            long minTime = 0;
            long maxTime  = 0;        
            for (ItemToImport it : items) {
                if (it.itemType == 0) {
                    // A dateCreated of 0 is treated as unset, so minTime and maxTime stay 0 until
                    // the first itemType 0 item with a time. Items of other types affect only the
                    // album title.
                    if (minTime == 0)  minTime = it.dateCreated;
                    else if (it.dateCreated <= minTime) minTime = it.dateCreated;
                    if (maxTime == 0)  maxTime = it.dateCreated;
                    else if (it.dateCreated >= maxTime) maxTime = it.dateCreated;
                }
                // album becomes the first non-null albumTitle. albumOnceChanged records that a
                // later non-null title differs; null titles are ignored.
                if (album == null) {
                    album = it.albumTitle;
                } else if (it.albumTitle != null && !albumOnceChanged){
                    if (!album.equals(it.albumTitle)) {
                         albumOnceChanged = true;
                    }
                }            
            }
            // The album title is used only if all non-null titles agree, no cluster already has
            // it, and it is non-empty and does not contain "unknown".
            if (!albumOnceChanged && nameIsUnique(album) && nameIsCorrect(album)) {
                return album;
            } else {            
                // With no itemType 0 item that has a non-zero time, the method returns null and
                // importCluster supplies a fallback later.
                if (minTime == 0 || maxTime == 0) {
                    return null;
                }
                Calendar min = Calendar.getInstance();            
                min.setTimeInMillis(minTime);
                Date minDate = min.getTime();
                int mounth = min.get(Calendar.MONTH);
                int day = min.get(Calendar.DAY_OF_MONTH);
                
                Calendar max = Calendar.getInstance();            
                max.setTimeInMillis(maxTime);
                Date maxDate = max.getTime();
                
                boolean sameMounth = (max.get(Calendar.MONTH) == mounth);
                boolean sameDay = (max.get(Calendar.DAY_OF_MONTH) == day);                            
                
                // Month names follow the device's default locale, hence the lint suppression.
                // Example: the 3rd and the 7th of the same month give "yyyy, MMM 03-07". The 28th
                // of one month and the 2nd of the next give "yyyy, MMM 28 - MMM 02", with year and
                // month taken from the min date.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy, MMM dd");
                String name;
                if (sameMounth) {
                    if (sameDay) {
                        name = dateFormat.format(minDate);
                    } else {
                        SimpleDateFormat maxDateFormat = new SimpleDateFormat("-dd");
                        name = dateFormat.format(minDate) + maxDateFormat.format(maxDate);
                    }
                } else {
                    SimpleDateFormat maxDateFormat = new SimpleDateFormat(" - MMM dd");
                    name = dateFormat.format(minDate) + maxDateFormat.format(maxDate);
                }
                // Each suffix is added to the previous attempt: if "N" and "N 1" are both taken,
                // the loop tries "N 1" and then "N 1 2".
                int i =0;
                while (!nameIsUnique(name)) {
                    i++;
                    name += " " + i;
                }
                return name;
            }
        }
        
        /**
         * Rejects null, an empty string, and any title that contains the lowercase text "unknown";
         * the check is case-sensitive.
         */
        private boolean nameIsCorrect(String name) {
            return name != null && !name.isEmpty() && !name.contains("unknown");
        }
        
        /**
         * A linear scan over the current names of all clusters. A null name never matches, so null
         * is reported unique, and nameIsCorrect rejects it separately.
         */
        private boolean nameIsUnique(String name) {
            boolean unique = true;
            for (int i = 0; i < clusters.size(); i++) {
                int clusterId = clusters.keyAt(i);
                ClusterItem cluster = clusters.get(clusterId);
                if (cluster != null && cluster.name != null && cluster.name.equals(name)) {
                    unique = false;
                    break;
                }
            }
            return unique;
        }
        
        /**
         * Merges pairs of clusters until no two clusters have time centres within
         * MIN_TIME_INTERVAL and matching locations. Each merge changes one cluster's centre, so
         * the whole scan starts again after every merge.
         */
        private void unitCloseOnes() {
            if (clusters == null || clusters.size() < 2) return;
            boolean isClose = true;
            int iClusterId = 0;
            int jClusterId = 0;
            while (isClose) {
                // Each index i is checked against every lower index j, from the top down. The
                // first close pair stops the scan and is merged, and the next pass rescans because
                // indices shift after a removal.
                for (int i = clusters.size(); i > 0; i--) {
                    // Reset for each i, so that a pass which finds nothing, ending at i = 1 with
                    // no inner loop, leaves isClose false and ends the while loop.
                    isClose = false;
                    iClusterId = clusters.keyAt(i-1);
                    ClusterItem iCluster = clusters.get(iClusterId);
                    for (int j = i-1; j > 0; j--) {
                        jClusterId = clusters.keyAt(j-1);
                        ClusterItem jCluster = clusters.get(jClusterId);
                        // Close means the time centres are within MIN_TIME_INTERVAL inclusive, and
                        // the locations are within MAX_DISTANCE or either one is unknown at (0,0).
                        if (compareByTime(iCluster.timeCenter,jCluster.timeCenter,MIN_TIME_INTERVAL) && compareByLocation(iCluster.localityCenter, jCluster.localityCenter)) {
                            isClose = true;
                        } else {
                            isClose = false;
                        }
                        if (isClose) break;
                    }
                    if (isClose) break;                
                }
                if (isClose) {
                    // Each merge removes one cluster, so at most clusters.size() - 1 merges run
                    // before the loop ends.
                    unitClusters(iClusterId, jClusterId);
                }
            }
            
        }
        
        /**
         * Moves j's items into i, recomputes i's centre and count, then drops j from both arrays.
         * Equal ids are ignored; merging a cluster into itself would double its items and then
         * delete it.
         */
        private void unitClusters(int iClusterId, int jClusterId) {
            if (iClusterId != jClusterId) {
                ArrayList<ItemToImport> iItems = clusterItems.get(iClusterId);
                ArrayList<ItemToImport> jItems = clusterItems.get(jClusterId); 
                iItems.addAll(jItems);
                recalculateClusterCenter(iClusterId);
                clusters.remove(jClusterId);
                clusterItems.remove(jClusterId);
            }
        }
        
        private void unitOthersClusters() {
            int firstSmallClusterId = -1;
            for (int i = clusters.size(); i > 0; i--) {
                int clusterId = clusters.keyAt(i-1);                
                ClusterItem cluster = clusters.get(clusterId);
                // && binds tighter than ||. A cluster qualifies with fewer than 2 counted items,
                // or with fewer than 3 and no known location. Example: 2 items centred at (0,0)
                // qualify; 2 items with a known centre do not.
                if (cluster.numElements < 2 || cluster.numElements < MIN_ELEMENTS_IN_CLUSTER 
                        && (cluster.localityCenter.x == 0 && cluster.localityCenter.y == 0)) {
                    // The first qualifying cluster found, the one with the highest index, becomes
                    // the catch-all. Later ones are merged into it, and removing the current lower
                    // index leaves the indices still to visit unchanged.
                    if (firstSmallClusterId == -1) {
                        firstSmallClusterId = clusterId;
                    } else {
                        unitClusters(firstSmallClusterId, clusterId);
                    }
                }
            }
            if (firstSmallClusterId != -1) {
                // Naming the catch-all here lets findNames recognise it and keep the name.
                clusters.get(firstSmallClusterId).name = OTHER_VIDEOS_NAME;
            }
        }
	
	/**
	 * Photos are placed before videos. Each joinSomeCluster call sees the clusters formed by all
	 * earlier items, so the result depends on this order and on the SparseArray's ascending key
	 * order.
	 */
	private void startHierarchical() {
                SparseArray<ItemToImport> collection = model.importRecords.autoSelectedPhotos;
                for (int iItem = 0; iItem < collection.size(); iItem++) {
                    int videoId = collection.keyAt(iItem);
                    ItemToImport item = collection.get(videoId);
                    joinSomeCluster(item);
                }
                collection = model.importRecords.autoSelectedVideos;
		for (int iItem = 0; iItem < collection.size(); iItem++) {
                    int videoId = collection.keyAt(iItem);
                    ItemToImport item = collection.get(videoId);
                    joinSomeCluster(item);
		}
	}                        
        
        /**
         * Puts the item into the cluster whose time centre is nearest, when that centre is under
         * MAX_TIME_INTERVAL and the locations match. Otherwise it opens a new cluster, and the
         * chosen cluster's centre is recomputed after the add.
         */
        private void joinSomeCluster(ItemToImport item) {
            if (item == null) return;
            int clusterId = 0;
            if (clusters.size() == 0) {
                clusterId = 0;
                createCluster(clusterId);
                clusterItems.get(clusterId).add(item);
                recalculateClusterCenter(clusterId);
            } else {
                long timeDif = 0;
                long minTime = Long.MAX_VALUE;
                int optimalClusterId = -1;
                loop:                        
                    for (int i = clusters.size(); i > 0; i--) {
                        clusterId = clusters.keyAt(i-1);
                        timeDif = calculateTimeDifference(clusterId, item);
                        if (timeDif < MAX_TIME_INTERVAL && timeDif <= minTime) {
                            minTime = timeDif;
                            optimalClusterId = clusterId;
                        } else if (optimalClusterId != -1) {
                            break loop;
                        }
                    }
                if (optimalClusterId == -1) {
                    // In this phase clusters are only added, so the keys are 0 to size-1. size is
                    // therefore a new key larger than every existing one, which is what
                    // createCluster's SparseArray.append handles cheapest.
                    clusterId = clusters.size();
                    createCluster(clusterId);
                    clusterItems.get(clusterId).add(item);
                    recalculateClusterCenter(clusterId);
                } else {
                    clusterId = optimalClusterId;
                    // A time match is not enough. If the item is too far from the chosen cluster,
                    // it starts its own cluster rather than trying the next nearest in time.
                    boolean sameByLocation = compareByLocation(clusterId, item);
                    if (sameByLocation) {
                        clusterItems.get(clusterId).add(item);
                        recalculateClusterCenter(clusterId);
                    } else {
                        clusterId = clusters.size();
                        createCluster(clusterId);
                        clusterItems.get(clusterId).add(item);
                        recalculateClusterCenter(clusterId);
                    }
                }
            }                   
        }
        
        /**
         * Absolute gap in milliseconds between the item's creation time and the cluster's mean
         * time.
         */
        private long calculateTimeDifference(int clusterId, ItemToImport item) {
            ClusterItem cluster = clusters.get(clusterId);
            return Math.abs(item.dateCreated - cluster.timeCenter);
        }
        
        /**
         * A missing cluster counts as not the same place. The item's position is packed with
         * latitude as x and longitude as y, to match localityCenter.
         */
        private boolean compareByLocation(int clusterId, ItemToImport item) {
            boolean same = false;
            ClusterItem cluster = clusters.get(clusterId);
            if (cluster == null) {
                return same;
            }
            same = compareByLocation(cluster.localityCenter, new PointF(item.latitude,item.longitude));
            return same;
        }
        
        /**
         * Haversine great-circle distance, with x as latitude and y as longitude in degrees.
         * Either point at (0,0) counts as unknown and matches anything; a null point never
         * matches.
         */
        private boolean compareByLocation(PointF centerLocality, PointF itemLocality) {
            if (centerLocality != null && itemLocality != null) {
                if (centerLocality.x == 0 && centerLocality.y == 0) {
                    return true;
                } else if (itemLocality.x == 0 && itemLocality.y == 0) {
                    return true;
                } else {
                    // Example: two points 1 degree of latitude apart give df of about 0.01745 rad,
                    // c of about 0.01745, and 6371 * c of about 111 km, which is within 500 km.
                    double fc = toRadians(centerLocality.x);
                    double fi = toRadians(itemLocality.x);
                    double df = toRadians(itemLocality.x - centerLocality.x);
                    double dl = toRadians(itemLocality.y - centerLocality.y);
                    double a = Math.sin(df/2)*Math.sin(df/2)+Math.cos(fc)*Math.cos(fi)*Math.sin(dl/2)*Math.sin(dl / 2);
                    double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
                    if (EARTH_RADIUS * c <= MAX_DISTANCE) {
                        return true;
                    } else {
                        return false;
                    }                    
                }
            } else {
                 return false;
            }           
        }
        
        /**
         * Degrees to radians: 180 gives π.
         */
        private double toRadians(float x) {
            return (x * Math.PI / 180);
        }
        
        /**
         * Recomputes a cluster's mean time over all its items, its mean location over the located
         * items, and its count of itemType 0 items. It must run after every change to the
         * cluster's item list.
         */
        private void recalculateClusterCenter(int clusterId) {
            ClusterItem cluster = clusters.get(clusterId);
            ArrayList<ItemToImport> items = clusterItems.get(clusterId);
            if (cluster != null && items != null) {
                long timeSum = 0;
                float latSum = 0;
                float lonSum = 0;
                int itemsWithLocality = 0;
                int videoItems = 0;
                for (ItemToImport it : items) {
                    timeSum += it.dateCreated;
                    if (it.itemType == 0) videoItems++;
                    // An item counts as located only if both latitude and longitude are non-zero.
                    // Other items are left out of the location average but still count toward the
                    // time.
                    if (it.latitude != 0 && it.longitude != 0) {
                        itemsWithLocality++;                        
                        latSum += it.latitude;
                        lonSum += it.longitude;
                    }
                }
                // With no located item the previous centre is kept; for a new cluster that is
                // (0,0), meaning unknown.
                if (itemsWithLocality != 0) {
                    cluster.localityCenter = new PointF((float) latSum/itemsWithLocality, (float) lonSum/itemsWithLocality);
                }
                // Mean over every item, whatever its type. For example, times 1000 and 2000 give
                // 1500.
                cluster.timeCenter = (long)Math.round((double)timeSum/(double)items.size());
                // numElements counts only itemType 0 items, so the small-cluster rule and the
                // import log use that count, not the total.
                cluster.numElements = videoItems;
            }
        }
        
	private boolean compareByTime(long centerTime, long itemTime, long interval) {
		long dif = Math.abs(itemTime - centerTime);
		return dif <= interval;
	}
        
        /**
         * Registers the id in both arrays at once, so a later lookup by id never misses one side.
         */
        private ClusterItem createCluster(int clusterId) {
            ClusterItem cluster = new ClusterItem(clusterId);
            clusters.append(clusterId, cluster);
            clusterItems.append(clusterId, new ArrayList<ItemToImport>());
            return cluster;
        }
		
	@Override
	public int getCommandActionType() {
		return 3;
	}
        
        /**
         * Per-cluster summary kept up to date by recalculateClusterCenter. A localityCenter of
         * (0,0), the PointF default, means no known location.
         */
        public class ClusterItem {
            public PointF localityCenter;
            public long timeCenter;
            public int clusterId;
            public int numElements;
            public String name;
            public ClusterItem(int id) {
                localityCenter = new PointF();
                clusterId = id;
            }
        }

}
