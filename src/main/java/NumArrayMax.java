/**
 * Range-maximum tree over an int array, kept as a NumArrayMin over the entries in reverse order
 * with their bits flipped (~v), which turns maxima into minima without overflow.
 */
public class NumArrayMax{
	NumArrayMin flipped;

	public NumArrayMax(int[] nums){
		int[] reversed = new int[nums.length];
		for (int i = 0; i < nums.length; i++)
			reversed[nums.length-1-i] = ~nums[i];
		flipped = new NumArrayMin(reversed);
	}

	public NumArrayMax(NumArrayMax other){
		flipped = new NumArrayMin(other.flipped);
	}

	/** Sets entry i to val. */
	public void update(int i, int val){
		flipped.update(flipped.n-1-i, ~val);
	}

	/** Maximum of entries i..j inclusive. */
	public int sumRange(int i, int j){
		// Entries i..j of the original sit at n-1-j..n-1-i in flipped; with n = 5, 1..2 becomes
		// 2..3.
		return ~flipped.sumRange(flipped.n-1-j, flipped.n-1-i);
	}

	/** Smallest index whose entry is at least x, or -1. */
	public int argMax(int x){
		int k = flipped.argMin(~x);
		// An entry is at least x exactly when its flip is at most ~x, and the greatest flipped
		// index maps back to the smallest original one.
		return k < 0 ? -1 : flipped.n-1-k;
	}
}
