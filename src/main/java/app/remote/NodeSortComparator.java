package app.remote;

import kotlin.jvm.internal.Intrinsics;
import androidx.annotation.NonNull;

import com.brivaza.app.MainActivity;

import java.util.Comparator;
import java.util.Set;

/**
 * Orders advertised addresses and hosts for MainActivity. Kind 0 compares
 * addresses by match with a given normalized address; the other kinds break
 * ties of a parent comparator: 1 by private IPv4 address, 2 by reachability
 * or filter match, 3 by host weight, any other kind by last-seen time.
 */
public final class NodeSortComparator
implements Comparator{
	
	
	public final @NonNull MainActivity activity;
	public final Object key;
	public final int kind;
	
	public NodeSortComparator(final @NonNull Comparator $subComparator,
	  final @NonNull MainActivity $activity,	
	  final int $kind
		) {
		super();
		kind = $kind;
		key = $subComparator;
		activity = $activity;
	}
	
	public NodeSortComparator(
		final @NonNull MainActivity $activity,
		final Object $key,
		final int $kind
		) {
		super();
		kind = $kind;
		activity = $activity;
		key = $key;
	}
	
	@Override
	public final int compare(final Object a, final Object b) {
		 MainActivity activity = this.activity;
		 Object t = key;
		 
		 switch (kind) {
		 default:
			int r = ((NodeSortComparator) t).compare(a, b);
			if (r == 0) {
				String host = ((CloudHostSummary)b).lastSeenAt;
				Long w1 = MainActivity.parseTimestampMillis(host);
				Long value2 = w1 == null ? Long.MIN_VALUE : w1;
				
				Long w2 = MainActivity.parseTimestampMillis(((CloudHostSummary)a).lastSeenAt);
				Long value3 = w2 == null ? Long.MIN_VALUE : w2;
				r = RemoteHostUi.compareNullable(value2, value3);
			} 
			return r;
		 case 1:
		 	
		 	int u = ((NodeSortComparator)t)
			 .compare(a, b);
		 	if (u == 0) {
			String advert = (String)b;
			
			String ip1 = MainActivity.extractIpAddress(advert);
			
			Boolean isHit = 
			ip1 != null && MainActivity.isPrivateIpv4(ip1);
		
			String ip2 = MainActivity.extractIpAddress((String) a);
		
			Boolean yeah = ip2 != null 
			  && MainActivity.isPrivateIpv4(ip2);
			return RemoteHostUi.compareNullable(isHit, yeah);
		 	}
		 	return u;
		 case 0:
		 	String host = (String) b;
			
			String ip1 = MainActivity.extractIpAddress(host);
			String normalized = (String) t;
			Boolean yeah = normalized != null && ip1 != null 
			  && Intrinsics.areEqual(MainActivity.normalizeIpAddress(ip1), normalized);
				
			String ip2 = MainActivity.extractIpAddress((String) a);
			Boolean isHit = normalized != null && ip2 != null
			  && Intrinsics.areEqual(MainActivity.normalizeIpAddress(ip2), normalized);
			  
			return RemoteHostUi.compareNullable(yeah, isHit);
		case 2:
			
			CloudHostSummary target = (CloudHostSummary) b;
			Set filters = (Set) t;
			Integer targetRank = activity.isHostReachable(target)
			  || RemoteHostUi.matchesFilter(filters, activity, target) ? 1 : 0;
			CloudHostSummary source = (CloudHostSummary) a;
			Integer sourceRank = activity.isHostReachable(source)
			  || RemoteHostUi.matchesFilter(filters, activity, source) ? 1 : 0;
			int u1 = RemoteHostUi.compareNullable(targetRank, sourceRank);
						
			return u1;
		case 3:
			   int v = ((NodeSortComparator) key).compare( a, b);
			   if ( v == 0) {
					final int w1 =  RemoteHostUi.hostWeight(activity, 
					  (CloudHostSummary) b);
					final int w2 = RemoteHostUi.hostWeight(activity, 
					  (CloudHostSummary) a);
					
					v =  RemoteHostUi.compareNullable(w1, w2);
				}
			   return v;
		 }
		}
	
	
}
