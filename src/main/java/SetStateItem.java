/**
 * Reads an enabled byte, a state id, a state code and a command. update sets that game flag,
 * dispatches the command, then selects its key.
 */
public final class SetStateItem extends Item {

	private final byte enabled;
	private final short stateId;
	private final byte stateCode;

	public SetStateItem(DataReader reader) {
		enabled = reader.readByte();
		stateId = reader.readShort();
		stateCode = reader.readByte();
		requirement = new Command(reader, false);
	}

	public final boolean update() {
		Game2.instance.setFlag(stateId, stateCode, enabled == 1);
		dialog.dispatch(requirement);
		return dialog.selectItem(requirement.key);
	}
}
