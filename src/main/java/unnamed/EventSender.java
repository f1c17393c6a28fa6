package unnamed;

public class EventSender
{
	// ---- network ----

	// ---- loading ----

}
