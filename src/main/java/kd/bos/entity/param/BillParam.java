package kd.bos.entity.param;

/**
 * The parameters of a bill or basedata entity, as read from its parameter setting.
 */
public class BillParam {
	private MobileListF7Config mobileListF7Config = new MobileListF7Config();

	public MobileListF7Config getMobileListF7Config() {
		return mobileListF7Config;
	}
}
