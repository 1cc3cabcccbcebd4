/*
 * Copies the intent extras title, keyword and pageType into an ArticleActivity when ARouter
 * injects it. A missing keyword becomes an empty string, and a missing pageType keeps the field's
 * current value.
 */
package com.mivabex.reimu.ui.article

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

class `ArticleActivity$$ARouter$$Autowired` : ISyringe {
	private var serializationService: SerializationService? = null
	override fun inject(target: Any) {
		serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
		val substitute = target as ArticleActivity
		substitute.title = substitute.getIntent().getStringExtra("title")
		substitute.keyword = substitute.getIntent().getStringExtra("keyword").orEmpty()
		substitute.pageType = substitute.getIntent().getIntExtra("pageType", substitute.pageType)
	}
}
