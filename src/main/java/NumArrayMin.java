/**
 * Range-minimum tree over an int array; node 1 covers all entries and node k has children 2k and
 * 2k+1.
 */
public class NumArrayMin{
	int n;
	int[] tree;

	public NumArrayMin(int[] nums){
		n = nums.length;
		// Four times n slots hold the halving tree; Math.max keeps node 1 in range for an empty
		// array, where argMin answers -1 without reading the tree.
		tree = new int[4*Math.max(n, 1)];
		if (n > 0)
			build(1, 0, n-1, nums);
	}

	public NumArrayMin(NumArrayMin other){
		n = other.n;
		// clone gives the copy its own tree, so updating one leaves the other as it was.
		tree = other.tree.clone();
	}

	void build(int node, int lo, int hi, int[] nums){
		if (lo == hi){
			tree[node] = nums[lo];
			return;
		}
		// mid rounds down, so the left child takes the extra entry: 0..4 splits into 0..2 and
		// 3..4.
		int mid = (lo + hi)/2;
		build(2*node, lo, mid, nums);
		build(2*node+1, mid+1, hi, nums);
		tree[node] = Math.min(tree[2*node], tree[2*node+1]);
	}

	/** Sets entry i to val. */
	public void update(int i, int val){
		update(1, 0, n-1, i, val);
	}

	void update(int node, int lo, int hi, int i, int val){
		if (lo == hi){
			tree[node] = val;
			return;
		}
		int mid = (lo + hi)/2;
		if (i <= mid)
			update(2*node, lo, mid, i, val);
		else
			update(2*node+1, mid+1, hi, i, val);
		// Each ancestor on the path is recomputed on the way back up, keeping every node the
		// minimum of its range.
		tree[node] = Math.min(tree[2*node], tree[2*node+1]);
	}

	/** Minimum of entries i..j inclusive. */
	public int sumRange(int i, int j){
		return min(1, 0, n-1, i, j);
	}

	int min(int node, int lo, int hi, int i, int j){
		if (j < lo || hi < i)
			return Integer.MAX_VALUE;
		if (i <= lo && hi <= j)
			return tree[node];
		int mid = (lo + hi)/2;
		return Math.min(min(2*node, lo, mid, i, j), min(2*node+1, mid+1, hi, i, j));
	}

	/** Greatest index whose entry is at most x, or -1. */
	public int argMin(int x){
		return n == 0 ? -1 : argMin(1, 0, n-1, x);
	}

	int argMin(int node, int lo, int hi, int x){
		// A node whose minimum exceeds x has no entry at most x, so its whole range is skipped.
		if (tree[node] > x)
			return -1;
		if (lo == hi)
			return lo;
		int mid = (lo + hi)/2;
		// Trying the right child first makes the first hit the greatest index; the left is
		// searched only when the right has none.
		int right = argMin(2*node+1, mid+1, hi, x);
		return right >= 0 ? right : argMin(2*node, lo, mid, x);
	}
}
