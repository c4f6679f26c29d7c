/*
 * Form for adding or editing one DVR entry. onCreate fills the fields from a DVRInfo passed in the
 * launching Intent (edit mode), or leaves them blank with auto login checked (add mode). The apply
 * button checks the input and hands a new DVRInfo back to the caller. Input is refused if the
 * name, address or port is empty, or if the name is already used by another entry in dvrNameList.
 * The result goes back only through setResult, so the caller must start this activity for a result
 * and read its "dvrInfo" extra.
 */
package kr.co.calmerel.aViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.winguard.viewer.R;

import common.ProtoBufDVRInfo.DVRInfo;

import java.util.ArrayList;

/**
 * 
 * 장치 추가/편집 클래스
 *
 */

public class DVRInfoActivity extends Activity {
	private EditText nameEdit;
	private EditText addressEdit;
	private EditText portEdit;
	private EditText idEdit;
	private EditText passwordEdit;
	private CheckBox autoLoginCheck;
	private DVRInfo dvrInfo;			// 선택적인 수정인 경우만 사용
	private ArrayList<String> dvrNameList;
	private int selectedIndex;			// 수정인 경우 선택된 index 값
	
	public void showMessage(int rsc) {
		Toast.makeText(this, rsc, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvrinfo);
		
		nameEdit = (EditText)findViewById(R.id.edit_name);
		addressEdit = (EditText)findViewById(R.id.edit_address);
		portEdit = (EditText)findViewById(R.id.edit_port);
		idEdit = (EditText)findViewById(R.id.edit_id);
		passwordEdit = (EditText)findViewById(R.id.edit_password);
		autoLoginCheck = (CheckBox)findViewById(R.id.check_auto_login);
		
		// 확인, 취소 버튼 연결
		findViewById(R.id.btn_close).setOnClickListener(clickListener);
		findViewById(R.id.btn_apply).setOnClickListener(clickListener);
		
		// Intent로 전달 받은 값을 입력 필드에 뿌려줘야 하는 부분 (장치 수정)
		Intent intent = getIntent();
		// A missing "dvrInfo" extra means add mode. "selectedItem" defaults to -1, which turns off
		// the skipping of the entry's own name in the duplicate-name check.
		dvrInfo = (DVRInfo) intent.getSerializableExtra("dvrInfo");
		dvrNameList = intent.getStringArrayListExtra("dvrNameList");
		selectedIndex = intent.getIntExtra("selectedItem", -1);
		if (dvrInfo != null)
		{	
			nameEdit.setText(dvrInfo.getName());
			addressEdit.setText(dvrInfo.getAddress());
			portEdit.setText(String.valueOf(dvrInfo.getPort()));
			idEdit.setText(dvrInfo.getId());
			passwordEdit.setText(dvrInfo.getPassword());
			autoLoginCheck.setChecked(dvrInfo.getAutoLogin());
		}
		else
		{
            autoLoginCheck.setChecked(true);		// 장치 추가시에는 자동로그인 체크  넣어둔다
        }
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 확인, 취소 버튼 처리하는 부분
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_apply:
                // Fields that are blank or only whitespace are refused here, but the untrimmed
                // text is what gets saved below.
                if (TextUtils.isEmpty(((EditText) findViewById(R.id.edit_name)).getText().toString().trim()) ||
                        TextUtils.isEmpty(((EditText) findViewById(R.id.edit_address)).getText().toString().trim()) ||
                        TextUtils.isEmpty(((EditText) findViewById(R.id.edit_port)).getText().toString().trim()))
                {
                    showMessage(R.string.errinputvalue);
                    return;
                }

                // In add mode any existing name is refused; edit mode is handled by the loop below
                // instead.
                if (dvrInfo == null && dvrNameList.contains(((EditText) findViewById(R.id.edit_name)).getText().toString())){
                    showMessage(R.string.str_err_dvr_name);
                    return;
                }

                // When editing, every name except the one at the entry's own index is compared, so
                // keeping the current name passes. With list [A, B] and selectedIndex 0, "A" is
                // accepted and "B" is refused.
                if (selectedIndex >= 0)
				{
					for (int i=0; i<dvrNameList.size(); i++)
					{
						if (selectedIndex == i)
							continue;
						
						if (dvrNameList.get(i).equals(((EditText) findViewById(R.id.edit_name)).getText().toString()))
						{
							showMessage(R.string.str_err_dvr_name);
							return;
						}
					}
				}

                DVRInfo.Builder newData = DVRInfo.newBuilder();
				newData.setName(((EditText) findViewById(R.id.edit_name)).getText().toString());
				newData.setAddress(((EditText) findViewById(R.id.edit_address)).getText().toString());
				newData.setPort(new Integer(((EditText) findViewById(R.id.edit_port)).getText().toString()));
				newData.setId(((EditText) findViewById(R.id.edit_id)).getText().toString());
				newData.setPassword(((EditText) findViewById(R.id.edit_password)).getText().toString());
				newData.setAutoLogin(((CheckBox) findViewById(R.id.check_auto_login)).isChecked());

                // Relay names are not editable in this form, so an edited entry keeps its existing
                // list and a new entry starts with none.
                if (dvrInfo != null)
                    newData.addAllRelayName(dvrInfo.getRelayNameList());

                Intent intent = new Intent();
                intent.putExtra("dvrInfo", newData.build());
                // Only the apply path sets RESULT_OK; closing or going back leaves the activity's
                // default canceled result.
                setResult(Activity.RESULT_OK, intent);
				
				finish();
				break;

			case R.id.btn_close:
			default:
				finish();
				break;
			}
		}
	};
}
