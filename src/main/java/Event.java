/**
 * One event of a thread; location is the variable, lock or thread number that the operation names.
 */
public class Event{
	public EventType type;
	public EventKind kind;
	public int location;
	public int codeLine;
	/** Line number of the event in the file read, from 0; -1 for a thread's begin event. */
	public int inputTraceIndex;

	public Event(EventType type, int location, int codeLine, int inputTraceIndex){
		this.type = type;
		// Reads and writes share WRITE_READ and acquires and releases share ACQUIRE_RELEASE, so
		// conflict and lock tests compare one field; every other type, including the NOOP of
		// begin, fork and join events, becomes OTHER.
		this.kind = type == EventType.WRITE || type == EventType.READ ? EventKind.WRITE_READ
				: type == EventType.ACQUIRE || type == EventType.RELEASE ? EventKind.ACQUIRE_RELEASE : EventKind.OTHER;
		this.location = location;
		this.codeLine = codeLine;
		this.inputTraceIndex = inputTraceIndex;
	}

	/** Both access the same variable and at least one writes it. */
	public boolean conflictsWith(Event o){
		// Two reads of one variable give false, as does any pair in which either event is a lock
		// or NOOP event.
		return kind == EventKind.WRITE_READ && o.kind == EventKind.WRITE_READ && location == o.location
				&& (type == EventType.WRITE || o.type == EventType.WRITE);
	}
}
