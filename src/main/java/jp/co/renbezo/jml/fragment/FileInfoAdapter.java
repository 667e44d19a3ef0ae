/*
 * Lists InfoItem label and value pairs in two text views per row, reusing recycled rows, and
 * reports every row as disabled so none can be selected.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.renbezo.jml.R;

/**
 * ファイル情報を表示するAdapterのクラス。 このクラスで表示するアイテムは選択されない。
 */
class FileInfoAdapter extends ArrayAdapter<FileInfoFragment.InfoItem>
{

    /** レイアウトインフレータ */
    private final LayoutInflater inflater;

    /** 表示用データセット */
    private final List<FileInfoFragment.InfoItem> items;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param textViewResId 表示用リソース
     * @param items アイテム
     */
    public FileInfoAdapter(Context context, int textViewResId, List<FileInfoFragment.InfoItem> items)
    {
        // The row layout comes from getView, so textViewResId is only passed on to ArrayAdapter.
        super(context, textViewResId, items);
        // The same list given to super is kept here so getView can index it by position.
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        if(convertView != null)
        {
            view = convertView;
        }
        else
        {
            view = inflater.inflate(R.layout.file_info_raw, parent, false);
        }

        // The background is set again on each call, so recycled rows get it as well.
        view.setBackgroundResource(R.drawable.list_stateful);

        TextView itemTitle = (TextView)view.findViewById(R.id.text_itemname);
        TextView itemDescription = (TextView)view.findViewById(R.id.text_item);
        // position is assumed to be within items.
        FileInfoFragment.InfoItem item = items.get(position);

        itemTitle.setText(item.getLabel());
        itemDescription.setText(item.getValue());
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled(int position)
    {
        // 情報表示のみのため、個別に選択はさせない。
        return false;
    }
}
