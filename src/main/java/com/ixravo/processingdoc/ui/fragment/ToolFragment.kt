/*
 * Hosts a set of tool entries and routes each tap to the screen that handles it, gated by runtime
 * permissions. Once the view exists, onViewCreated wires every entry's click listener, and each
 * listener hands requestPermission a permission list, a prompt and a launch lambda.
 * requestPermission runs the lambda straight away when XXPermissions reports the whole list held;
 * otherwise it shows a confirmation dialog and requests the permissions only after the user
 * agrees. Camera-based entries open PictureSourceActivity with a Tab value that picks its mode,
 * while storage-only entries use FileConvertActivity's static starters or open SelectPdfActivity
 * directly.
 */
package com.ixravo.processingdoc.ui.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.ui.activity.FileConvertActivity
import com.ixravo.processingdoc.ui.activity.PictureSourceActivity
import com.ixravo.processingdoc.ui.activity.SelectPdfActivity
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions

/**
 * The layout is inflated through the Fragment constructor argument, so no onCreateView override is
 * needed and the view is ready by the time onViewCreated runs.
 */
class ToolFragment : Fragment(R.layout.fragment_tool) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are bound here because initListener looks views up through requireView(),
        // which throws if called before the view is created or after it is destroyed.
        initListener()
    }

    private fun initListener() {
        // Camera-based entries ask for storage and camera together, and the lambda runs only when
        // both are granted, so PictureSourceActivity is never opened with just one of them.
        requireView().findViewById<LinearLayoutCompat>(R.id.take_text).setOnClickListener {
            requestPermission(
                listOf(
                    Permission.MANAGE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                ), "使用该功能应用需要申请手机存储和相机权限，是否允许应用申请？"
            ) {
                    // The Tab value given to getIntent selects the mode PictureSourceActivity
                    // opens in; every camera entry differs only in this value.
                    startActivity(
                        PictureSourceActivity.getIntent(
                            requireContext(),
                            PictureSourceActivity.Tab.takeGetText
                        )
                    )
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.scan_text).setOnClickListener {
            requestPermission(
                listOf(
                    Permission.MANAGE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                ), "使用该功能应用需要申请手机存储和相机权限，是否允许应用申请？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(),
                        PictureSourceActivity.Tab.scanDoc
                    )
                )
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.pic_to_xls).setOnClickListener {
            requestPermission(
                listOf(
                    Permission.MANAGE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                ), "使用该功能应用需要申请手机存储和相机权限，是否允许应用申请？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(),
                        PictureSourceActivity.Tab.picToExcel
                    )
                )
            }
        }

        // Same storage-plus-camera gate as the entries above, opening PictureSourceActivity with
        // the takeIdCard tab.
        requireView().findViewById<LinearLayoutCompat>(R.id.id_card).setOnClickListener {
            requestPermission(
                listOf(
                    Permission.MANAGE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                ), "使用该功能应用需要申请手机存储和相机权限，是否允许应用申请？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(),
                        PictureSourceActivity.Tab.takeIdCard
                    )
                )
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.take_translate).setOnClickListener {
            requestPermission(
                listOf(
                    Permission.MANAGE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                ), "使用该功能应用需要申请手机存储和相机权限，是否允许应用申请？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(),
                        PictureSourceActivity.Tab.takeTranslate
                    )
                )
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.pic_repair).setOnClickListener {
            requestPermission(
                listOf(
                    Permission.MANAGE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                ), "使用该功能应用需要申请手机存储和相机权限，是否允许应用申请？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(),
                        PictureSourceActivity.Tab.picRepair
                    )
                )
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.vote_arrange).setOnClickListener {
            requestPermission(
                listOf(
                    Permission.MANAGE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                ), "使用该功能应用需要申请手机存储和相机权限，是否允许应用申请？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(),
                        PictureSourceActivity.Tab.takeGetText
                    )
                )
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.id_card_copy).setOnClickListener {
            requestPermission(
                listOf(
                    Permission.MANAGE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                ), "使用该功能应用需要申请手机存储和相机权限，是否允许应用申请？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(),
                        PictureSourceActivity.Tab.scanIdCard
                    )
                )
            }
        }

        // Document entries request only MANAGE_EXTERNAL_STORAGE, so a missing camera permission
        // does not block them.
        requireView().findViewById<LinearLayoutCompat>(R.id.doc_input).setOnClickListener {
            requestPermission(
                listOf(Permission.MANAGE_EXTERNAL_STORAGE),
                "使用该功能应用需要申请手机存储权限，是否允许应用申请？"
            ) {
                // FileConvertActivity is started through a static helper that takes no Context,
                // unlike the other entries, which call startActivity on this fragment.
                FileConvertActivity.startActivityOfPdfInput()
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.pdf_merge).setOnClickListener {
            requestPermission(
                listOf(Permission.MANAGE_EXTERNAL_STORAGE),
                "使用该功能应用需要申请手机存储权限，是否允许应用申请？"
            ) {
                // PDF merging opens SelectPdfActivity with a plain explicit Intent carrying no
                // extras.
                startActivity(Intent(requireContext(), SelectPdfActivity::class.java))
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.pdfEncryption).setOnClickListener {
            requestPermission(
                listOf(Permission.MANAGE_EXTERNAL_STORAGE),
                "使用该功能应用需要申请手机存储权限，是否允许应用申请？"
            ) {
                FileConvertActivity.startActivityOfPdfEncryption()
            }
        }
    }


    // Runs the action at once if granted; otherwise asks the user first, then requests the permissions.
    private fun requestPermission(permissions: List<String>, msg:String, action: () -> Unit) {
        // isGranted is checked against the whole list, so one missing permission sends the tap
        // down the dialog path; for example, storage held but camera denied still shows the
        // prompt.
        if (XXPermissions.isGranted(requireContext(), permissions)) {
            action()
        } else {
            // The negative button's handler is empty, so declining just dismisses the dialog and
            // the action does not run; the next tap on the entry shows the dialog again.
            AlertDialog.Builder(requireContext())
                .setTitle("申请权限")
                .setMessage(msg)
                .setPositiveButton("允许") { di, i ->
                    XXPermissions.with(requireContext()).permission(permissions)
                        .request { p, all ->
                            if (all) {
                                // The second callback argument is true only when every requested
                                // permission was granted; on a partial grant the action is skipped
                                // and this callback does nothing else.
                                action()
                            }
                        }
                }
                .setNegativeButton("不允许") { _, _ -> }
                .show()
        }
    }

}
