/*
 * Container subclass adding only an explicit no-argument constructor.
 */
package kd.bos.form.mcontrol;

import kd.bos.form.container.Container;

public class MTabBarItem extends Container {

    public MTabBarItem() {
        super();
    }

}
