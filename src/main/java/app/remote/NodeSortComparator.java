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
				Long bSeenAt = MainActivity.parseTimestampMillis(host);
				Long bSeenKey = bSeenAt == null ? Long.MIN_VALUE : bSeenAt;
				
				Long aSeenAt = MainActivity.parseTimestampMillis(((CloudHostSummary)a).lastSeenAt);
				Long aSeenKey = aSeenAt == null ? Long.MIN_VALUE : aSeenAt;
				r = RemoteHostUi.compareNullable(bSeenKey, aSeenKey);
			} 
			return r;
		 case 1:
		 	
		 	int u = ((NodeSortComparator)t)
			 .compare(a, b);
		 	if (u == 0) {
			String advert = (String)b;
			
			String bIp = MainActivity.extractIpAddress(advert);
			
			Boolean bPrivate = 
			bIp != null && MainActivity.isPrivateIpv4(bIp);
		
			String aIp = MainActivity.extractIpAddress((String) a);
		
			Boolean aPrivate = aIp != null 
			  && MainActivity.isPrivateIpv4(aIp);
			return RemoteHostUi.compareNullable(bPrivate, aPrivate);
		 	}
		 	return u;
		 case 0:
		 	String host = (String) b;
			
			String bIp = MainActivity.extractIpAddress(host);
			String normalized = (String) t;
			Boolean bMatches = normalized != null && bIp != null 
			  && Intrinsics.areEqual(MainActivity.normalizeIpAddress(bIp), normalized);
				
			String aIp = MainActivity.extractIpAddress((String) a);
			Boolean aMatches = normalized != null && aIp != null
			  && Intrinsics.areEqual(MainActivity.normalizeIpAddress(aIp), normalized);
			  
			return RemoteHostUi.compareNullable(bMatches, aMatches);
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
					final int bWeight =  RemoteHostUi.hostWeight(activity, 
					  (CloudHostSummary) b);
					final int aWeight = RemoteHostUi.hostWeight(activity, 
					  (CloudHostSummary) a);
					
					v =  RemoteHostUi.compareNullable(bWeight, aWeight);
				}
			   return v;
		 }
		}
	
	
}
