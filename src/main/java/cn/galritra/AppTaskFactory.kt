package cn.galritra

import com.effective.android.anchors.Project

/**
 * Task names are turned into tasks by TaskCreator.
 */
class AppTaskFactory : Project.TaskFactory(TaskCreator)
