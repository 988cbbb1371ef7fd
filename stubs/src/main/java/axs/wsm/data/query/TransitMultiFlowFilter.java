// Stand-in for the host server's (WSM) transit flow query: flow type and enable flag.
package axs.wsm.data.query;

public class TransitMultiFlowFilter
{
	private byte flowType;
	private boolean enable;

	public byte getFlowType() { return flowType; }
	public void setFlowType(byte flowType) { this.flowType = flowType; }
	public boolean isEnable() { return enable; }
	public void setEnable(boolean enable) { this.enable = enable; }
}
