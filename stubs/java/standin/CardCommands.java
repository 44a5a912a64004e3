/*
 * STAND-IN for the SJJ1310 device (see StandInHsm): the handlers of one command group.
 */
package standin;

public class CardCommands {

	static void register(StandInHsm hsm) {
	}
}
