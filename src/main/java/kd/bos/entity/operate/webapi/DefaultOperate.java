package kd.bos.entity.operate.webapi;

import kd.bos.form.operate.webapi.AbstractOperateWebApi;

/**
 * The Web API operation taken when an operation's metadata names none.
 */
public class DefaultOperate extends AbstractOperateWebApi {
}
