/*
 * Holds two values compared by content, so equal pairs give equal hash codes and can serve as
 * HashMap and HashSet keys, as events and event pairs do throughout.
 */
import java.util.Objects;

/**
 * Two values; events are Pair<Integer,Integer> of thread and index in that thread.
 */
public class Pair<X,Y>{
	public X x;
	public Y y;

	public Pair(X x, Y y){
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o){
		if (!(o instanceof Pair))
			return false;
		Pair<?,?> other = (Pair<?,?>) o;
		return Objects.equals(x, other.x) && Objects.equals(y, other.y);
	}

	@Override
	public int hashCode(){
		return Objects.hash(x, y);
	}

	@Override
	public String toString(){
		return "(" + x + "," + y + ")";
	}
}
