public final class SetStateItem extends Item {

	private final byte enabled;
	private final short stateId;
	private final byte stateCode;

	public SetStateItem(DataReader reader) {
		enabled = reader.readByte();
		stateId = reader.readShort();
		stateCode = reader.readByte();
		command = new Command(reader, false);
	}

	public final boolean activate() {
		// The state flag is true only when the stored byte is exactly 1.
		Game2.game.setState(stateId, stateCode, enabled == 1);
		owner.dispatch(command);
		// The command is dispatched first so the target actor is nudged before selection moves to
		// it.
		return owner.selectItem(command.target);
	}
}
