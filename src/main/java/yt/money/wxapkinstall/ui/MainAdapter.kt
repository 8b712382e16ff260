/*
 * Binds each WxApkInfoBean row by showing its fileName in wx_name, and registers module_id_delete
 * as a child click that MainActivity handles by installing the file.
 */
package yt.money.wxapkinstall.ui

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import yt.money.wxapkinstall.R
import yt.money.wxapkinstall.entity.WxApkInfoBean

class MainAdapter :
    BaseQuickAdapter<WxApkInfoBean, BaseViewHolder>(R.layout.item_wx_mini_program) {
    override fun convert(helper: BaseViewHolder, item: WxApkInfoBean) {
        helper.setText(R.id.wx_name, item.fileName).addOnClickListener(R.id.module_id_delete)
    }
}
