import java.util.ArrayList;
import java.util.List;

/**
 * Keeps indices in ascending order with no duplicates; both lookups binary-search it and fail on
 * an empty list.
 */
public class EventMap{	
	List<Integer> map;

	public EventMap(){
		map = new ArrayList<>();
	}

	public void addEvent(int i){
		map.add(i);
	}
	//returns first event after index k or -1
	public int getNext(int k){
		// Strictly greater successor, e.g. for 2,5,9 getNext(5) gives 9 and getNext(9) gives -1.
		if (map.get(map.size()-1) <= k) return -1;
		int left = 0; int right = map.size()-1;
		while (right > left){
			int mid = (right + left)/2;
			if (map.get(mid) == k){
				// if k is already mapped, return next
				left = mid+1;
				right = mid+1;
			}
			else if (map.get(mid) < k)
				left = mid+1;
			else
				right = mid;
		}
		return map.get(right);
	}
	//returns previous event to k or -1
	public int getPrevious(int k){
		if (map.get(0) >= k) return -1;
		int left = 0; int right = map.size()-1;
		while (right > left){
			// Rounding up lets left = mid always make progress; for 2,5,9 getPrevious(5) gives 2.
			int mid = (int)Math.ceil((double)(right + left)/2);
			if (map.get(mid) == k){
				// if k is already mapped, return prev
				left = mid-1;
				right = mid-1;
			}
			else if (map.get(mid) > k)
				right = mid-1;
			else
				left = mid;
		}
		return map.get(left);
	}
}
